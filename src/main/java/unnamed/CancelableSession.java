/*
 * Holds two secret arrays for a cancellable operation and tears it down once. cancel sets the
 * cancelled flag, stops the cancellation signal, dismisses the dialog, wipes the secrets unless
 * state is 4, and runs onCancel last. reset sets state 5, drops the references and removes
 * cancelTask, which calls cancel when run, without setting cancelled.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.CancellationSignal;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CancelableSession {
    public final SelectionBaseActivity host;
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final byte[] secretA;
    public final byte[] secretB;
    public final DispatchRunnable cancelTask = new DispatchRunnable(this, 0);
    public volatile int state = 1;
    public CancellationSignal cancellationSignal;
    public AlertDialog dialog;
    public Runnable onCancel;

    public CancelableSession(SelectionBaseActivity host, byte[] secretA, byte[] secretB) {
        this.host = host;
        this.secretA = secretA;
        this.secretB = secretB;
    }

    public final void cancel() {
        if (!cancelled.compareAndSet(false, true)) {
            return;
        }
        CancellationSignal cancellationSignal = this.cancellationSignal;
        Dialog dialog = this.dialog;
        Runnable onCancel = this.onCancel;
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // State 4 leaves the arrays intact; every other state, including the initial 1 and reset's
        // 5, wipes them.
        if (state != 4) {
            CryptoUtil.wipe(secretA);
            CryptoUtil.wipe(secretB);
        }
        if (onCancel != null) {
            onCancel.run();
        }
    }

    public final void reset() {
        state = 5;
        cancellationSignal = null;
        dialog = null;
        onCancel = null;
        host.deferredRunnables.remove(cancelTask);
    }

    public final boolean isCancelled() {
        // Also reports cancelled when the host is no longer active, even if cancel never ran.
        return cancelled.get() || !host.isActive();
    }
}
