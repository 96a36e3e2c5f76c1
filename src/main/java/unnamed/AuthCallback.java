package unnamed;

/**
 * Receives one of three outcomes: accept, reject or cancel.
 */
public interface AuthCallback {
	void onAccept();
	void onReject();
	void onCancel();
}
