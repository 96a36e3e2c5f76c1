/*
 * Both modes first claim the done flag, so a click after another outcome has already fired does
 * nothing. Mode 0 ends the biometric unlock through BiometricUnlock: it aborts when the session
 * was cancelled or the activity is inactive, and otherwise cancels with the listener. Mode 1
 * clears the session's references, wipes the data and opens the passphrase fallback with the
 * operation text and key.
 */
package unnamed;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dialog button handler sharing the done flag with the other outcome paths. Mode 0 continues a
 * biometric unlock; mode 1 falls back to passphrase entry for operation.
 */
public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    
    public final int mode;
    public final byte[] data;
    public final byte[] key;
    public final AtomicBoolean done;
    /**
     * target and callback hold different types per mode: a CancelableSession and a ResultListener
     * in mode 0, an AuthSession and the operation text in mode 1. onClick casts them back by mode.
     */
    public final Object target;
    public final SelectionBaseActivity context;
    public final Object callback;

    public DialogConfirmListener(AtomicBoolean done, CancelableSession session, SelectionBaseActivity activity, byte[] data, byte[] key, ResultListener listener) {
        this.mode = 0;
        this.done = done;
        this.target = session;
        this.context = activity;
        this.data = data;
        this.key = key;
        this.callback = listener;
    }

    /**
     * Builds mode 1; operation is stored in callback and the AuthSession in target.
     */
    public DialogConfirmListener(AtomicBoolean done, AuthSession authSession, byte[] data, SelectionBaseActivity activity, String operation, byte[] key) {
        this.mode = 1;
        this.done = done;
        this.target = authSession;
        this.data = data;
        this.context = activity;
        this.callback = operation;
        this.key = key;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                CancelableSession session = (CancelableSession) this.target;
                ResultListener listener = (ResultListener) this.callback;
                if (!this.done.compareAndSet(false, true)) {
                    return;
                }
                // If session.isCancelled() is true or the activity is no longer active, the unlock is
                // aborted silently instead of reported as cancelled.
                if (session.isCancelled() || !this.context.isActive()) {
                    BiometricUnlock.abortUnlock(this.data, this.key, session);
                    return;
                } else {
                    BiometricUnlock.cancelUnlock(this.data, this.key, session, listener);
                    return;
                }
            default:
                AuthSession authSession = (AuthSession) this.target;
                String operation = (String) this.callback;
                if (!this.done.compareAndSet(false, true)) {
                    return;
                }
                // The session's references are cleared and data is wiped before the fallback
                // opens, while key is handed to the fallback.
                authSession.clearRefs();
                CryptoUtil.wipe(this.data);
                VaultBiometrics.showPassphraseFallback(this.context, operation, 2, this.key, authSession);
                return;
        }
    }
}
