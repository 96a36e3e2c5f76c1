/*
 * Routes the three outcomes of a prompt into BiometricUnlock. A decline cancels the unlock and
 * passes the listener, a cancel aborts it, and a confirm either shows the biometric prompt or
 * aborts. Each outcome that gets through first detaches the session's dialog and cancel hook
 * before moving on.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;

// Handles the outcome of an authentication prompt; only the first outcome is acted on.
public final class CancellableTask implements AuthCallback {
    /**
     * compareAndSet from false to true lets exactly one outcome through, even if callbacks race on
     * different threads.
     */
    public final AtomicBoolean done;
    public final Cipher cipher;
    public final CancelableSession session;
    public final BiometricFindings findings;
    public final SelectionBaseActivity context;
    public final ResultListener listener;
    
    /**
     * data and key are passed unchanged to whichever BiometricUnlock path the outcome picks.
     */
    public final byte[] data;
    public final byte[] key;

    public CancellableTask(AtomicBoolean done, CancelableSession session, SelectionBaseActivity context,
            byte[] data, byte[] key, Cipher cipher, BiometricFindings findings,
            ResultListener listener) {
        this.done = done;
        this.session = session;
        this.context = context;
        this.data = data;
        this.key = key;
        this.cipher = cipher;
        this.findings = findings;
        this.listener = listener;
    }

    @Override
    public final void onDecline() {
        if (!this.done.compareAndSet(false, true)) {
            return;
        }
        // The session drops its references to this prompt's dialog and cancel hook before the
        // unlock continues.
        this.session.dialog = null;
        this.session.onCancel = null;
        // A decline goes to cancelUnlock together with the listener, while onCancel goes to
        // abortUnlock, which gets no listener.
        BiometricUnlock.cancelUnlock(this.data, this.key, this.session, this.listener);
    }

    @Override
    public final void onConfirm() {
        if (!this.done.compareAndSet(false, true)) {
            return;
        }
        this.session.dialog = null;
        this.session.onCancel = null;
        // On confirmation, the prompt is shown with the same cipher, unless session.isCancelled()
        // is true or the activity is no longer active; then the unlock is aborted.
        if (this.session.isCancelled() || !this.context.isActive()) {
            BiometricUnlock.abortUnlock(this.data, this.key, this.session);
        } else {
            BiometricUnlock.promptUser(
                        this.session, this.context, this.data, this.key, this.cipher, this.findings,
                        this.listener);
        }
    }

    @Override
    public final void onCancel() {
        if (!this.done.compareAndSet(false, true)) {
            return;
        }
        this.session.dialog = null;
        this.session.onCancel = null;
        BiometricUnlock.abortUnlock(this.data, this.key, this.session);
    }
}
