package unnamed;

import android.content.DialogInterface;

/**
 * Maps an action code to one DialogGuard.finish call when a dialog button is clicked.
 */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int action;
    public final DialogGuard host;

    public DialogClickListener2(DialogGuard dialogGuard, int i) {
        this.action = i;
        this.host = dialogGuard;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.action;
        DialogGuard dialogGuard = this.host;
        // Action 0 calls finish(false, false), and every other value, including unknown ones,
        // calls finish(true, false).
        switch (i2) {
            case 0:
                dialogGuard.finish(false, false);
                return;
            default:
                dialogGuard.finish(true, false);
                return;
        }
    }
}
