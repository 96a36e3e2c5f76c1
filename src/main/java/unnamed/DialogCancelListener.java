/*
 * Routes a dialog's cancel event to one of several targets chosen by kind, casting target to the
 * type that kind expects. Kinds 0 to 6 each have their own handler, and any other value treats
 * target as a DialogGuard and finishes it with both flags false.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import app.obtavik.secure.BackupActivity;
import app.obtavik.secure.EntryActivity;
import app.obtavik.secure.MainActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;

    /**
     * Nothing checks kind and target together here. A target whose type does not match its kind
     * fails with ClassCastException only when the dialog is cancelled.
     */
    public DialogCancelListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        switch (kind) {
            case 0:
                ((BackupActivity) target).cancelPendingTask();
                break;
            case 1:
                ((DialogCallback) target).onCancel();
                break;
            case 2:
                ((ActionRunnable) target).run();
                break;
            case 3:
                ((AuthCallback) target).onCancel();
                break;
            case 4:
                Activity activity = (EntryActivity) target;
                activity.finish();
                break;
            case 5:
                ((Runnable) target).run();
                break;
            case 6:
                ((MainActivity) target).offerSetupGuide(false);
                break;
            default:
                ((DialogGuard) target).finish(false, false);
                break;
        }
    }
}
