package unnamed;

/**
 * Receives one of three outcomes: confirm, decline or cancel.
 */
public interface AuthCallback {
	void onDecline();
	void onConfirm();
	void onCancel();
}
