package unnamed;

/**
 * Callback for work that can end cancelled, stopped, or with an UnlockError.
 */
public interface ResultListener {
    void onCancelled();

    void stop();

    void attach(UnlockError error);
}
