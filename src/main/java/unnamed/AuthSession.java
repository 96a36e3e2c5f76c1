/*
 * Runs one key-authorization attempt that ends once, either by handing keys to the callback
 * through complete or by cancelling through finish. Both paths race on the finished flag with
 * compareAndSet. On either path, cancelTask, which calls finish when run, is removed from the
 * host's deferred runnables.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.CancellationSignal;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AuthSession {
    public final SelectionBaseActivity host;
    public final KeyOperationCallback callback;
    public final AtomicBoolean finished = new AtomicBoolean(false);
    public final DispatchRunnable cancelTask = new DispatchRunnable(this, 5);
    public CancellationSignal cancellationSignal;
    public AlertDialog dialog;
    public Runnable onCancel;

    public AuthSession(SelectionBaseActivity host, KeyOperationCallback callback) {
        this.host = host;
        this.callback = callback;
    }

    public final void finish() {
        if (!finished.compareAndSet(false, true)) return;
        host.deferredRunnables.remove(cancelTask);
        CancellationSignal signal = cancellationSignal;
        Dialog dialog = this.dialog;
        Runnable onCancel = this.onCancel;
        // The fields are copied to locals and cleared first, so the cancel, onCancel and dismiss
        // steps below act on the captured objects while the session no longer holds them.
        clearRefs();
        if (signal != null && !signal.isCanceled()) signal.cancel();
        if (onCancel != null) onCancel.run();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        callback.onCancelled();
    }

    public final void clearRefs() {
        this.cancellationSignal = null;
        this.dialog = null;
        this.onCancel = null;
    }

    public final boolean isActive() {
        return !finished.get() && host.isActive();
    }

    // Hands the keys over once while the session is live; otherwise wipes them.
    public final void complete(byte[] vaultKey, byte[] vaultDigest) {
        // If finished is already true, the short-circuit skips the compare. If only the host is
        // inactive, the keys are wiped and finish still runs, so the callback gets onCancelled.
        if (!isActive() || !finished.compareAndSet(false, true)) {
            CryptoUtil.wipe(vaultKey);
            CryptoUtil.wipe(vaultDigest);
            if (!finished.get()) finish();
            return;
        }
        host.deferredRunnables.remove(cancelTask);
        // On success the dialog and signal are only dropped, not dismissed or cancelled, and the
        // key arrays reach storeKeys unwiped.
        clearRefs();
        callback.storeKeys(vaultKey, vaultDigest);
    }
}
