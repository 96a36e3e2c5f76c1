package unnamed;

/**
 * Callback for work that can end cancelled, successfully, or with an UnlockError.
 */
public interface ResultListener {
    void onCancelled();

    void onSuccess();

    void onFailure(UnlockError error);
}
