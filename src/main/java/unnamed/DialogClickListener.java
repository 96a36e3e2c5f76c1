/*
 * Forwards a dialog button press to a DialogCallback, choosing the outcome by a fixed action code.
 */
package unnamed;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final DialogCallback owner;

    public DialogClickListener(DialogCallback owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        // Action 0 confirms; every other code cancels.
        if (action == 0) owner.onConfirm();
        else owner.onCancel();
    }
}
