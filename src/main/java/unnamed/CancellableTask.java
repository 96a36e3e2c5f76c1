package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

// Handles the outcome of an authentication prompt; only the first outcome is acted on.
public final class CancellableTask implements AuthCallback {
    /**
     * The done flag is shared with the other handlers of the same prompt, so only one outcome is
     * processed.
     */
    public final AtomicBoolean done;
    public final Cipher cipher;
    public final CancelableSession state;
    public final BiometricFindings callback;
    public final SelectionBaseActivity context;
    public final ResultListener listener;
    
    public final byte[] data;
    public final byte[] key;

    public CancellableTask(AtomicBoolean done, CancelableSession state, SelectionBaseActivity context,
            byte[] data, byte[] key, Cipher cipher, BiometricFindings callback,
            ResultListener listener) {
        this.done = done;
        this.state = state;
        this.context = context;
        this.data = data;
        this.key = key;
        this.cipher = cipher;
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    public final void onDecline() {
        if (!this.done.compareAndSet(false, true)) {
            return;
        }
        // The dialog and cancel references are dropped before continuing, on every outcome.
        this.state.dialog = null;
        this.state.onCancel = null;
        BiometricUnlock.cancelUnlock(this.data, this.key, this.state, this.listener);
    }

    @Override
    public final void onConfirm() {
        if (!this.done.compareAndSet(false, true)) {
            return;
        }
        this.state.dialog = null;
        this.state.onCancel = null;
        // On confirmation, the prompt is shown with the same cipher, unless state.isCancelled()
        // is true or the activity is no longer active; then the unlock is aborted.
        if (this.state.isCancelled() || !this.context.isActive()) {
            BiometricUnlock.abortUnlock(this.data, this.key, this.state);
        } else {
            BiometricUnlock.promptUser(
                        this.state, this.context, this.data, this.key, this.cipher, this.callback,
                        this.listener);
        }
    }

    @Override
    public final void onCancel() {
        if (!this.done.compareAndSet(false, true)) {
            return;
        }
        this.state.dialog = null;
        this.state.onCancel = null;
        // Cancellation always aborts, passing data and key to abortUnlock.
        BiometricUnlock.abortUnlock(this.data, this.key, this.state);
    }
}
