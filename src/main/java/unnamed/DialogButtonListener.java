package unnamed;

import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final AuthCallback owner;

    public DialogButtonListener(AuthCallback owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Mode 0 (the positive button) confirms and every other mode declines; the button index
        // is ignored.
        switch (mode) {
            case 0: owner.onConfirm(); break;
            default: owner.onDecline();
        }
    }
}
