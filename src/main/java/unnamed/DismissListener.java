/*
 * On dialog dismissal, mode 0 clears MainActivity's reference to its setup dialog, and any other
 * mode wipes two password fields. The two KeyEvent.Callback fields are cast according to mode.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import app.obtavik.secure.MainActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final KeyEvent.Callback first;
    public final KeyEvent.Callback second;

    public DismissListener(KeyEvent.Callback first, KeyEvent.Callback second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        switch (mode) {
            case 0: {
                final MainActivity activity = (MainActivity) first;
                final AlertDialog dialog = (AlertDialog) second;
                // The identity check stops this from clearing a newer dialog that the activity may
                // already hold.
                if (activity.setupDialog == dialog) activity.setupDialog = null;
                break;
            }
            default: {
                final EditText newPassword = (EditText) first;
                final EditText confirmPassword = (EditText) second;
                // This runs on every dismissal path, so typed passwords do not stay in the fields
                // after the dialog closes.
                UiStyles.clearSensitiveText(newPassword);
                UiStyles.clearSensitiveText(confirmPassword);
            }
        }
    }
}
