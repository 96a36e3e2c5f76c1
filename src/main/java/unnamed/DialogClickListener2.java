/*
 * Finishes its DialogGuard when a dialog button is clicked. Action 0 passes false as the first
 * argument, any other action passes true, and the second argument is always false.
 */
package unnamed;

import android.content.DialogInterface;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int action;
    public final DialogGuard host;

    public DialogClickListener2(DialogGuard host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (action) {
            case 0:
                host.finish(false, false);
                return;
            default:
                host.finish(true, false);
                return;
        }
    }
}
