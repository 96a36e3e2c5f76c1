/*
 * Guards a dialog so its result callback fires once. finish claims the dismissed flag, removes
 * dismissTask and reports fallback; dismissTask itself calls finish(false, true) when run.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DialogGuard {
    public final SelectionBaseActivity host;
    public final BooleanCallback callback;
    public final AtomicBoolean dismissed = new AtomicBoolean(false);
    public final DispatchRunnable dismissTask = new DispatchRunnable(this, 2);
    public AlertDialog dialog;

    public DialogGuard(SelectionBaseActivity host, BooleanCallback callback) {
        this.host = host;
        this.callback = callback;
    }

    public final void finish(boolean fallback, boolean cancelled) {
        if (!dismissed.compareAndSet(false, true)) return;
        host.deferredRunnables.remove(dismissTask);
        Dialog dialog = this.dialog;
        this.dialog = null;
        // Only the cancelled path dismisses the dialog; with cancelled false, the dialog is left
        // as it is.
        if (cancelled && dialog != null && dialog.isShowing()) dialog.dismiss();
        callback.onResult(fallback);
    }
}
