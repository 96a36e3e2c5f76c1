/*
 * When the backup passphrase dialog is dismissed, the entered text is cleared and the activity's
 * references to the dialog are dropped. The given button is re-enabled unless an export is running
 * or the activity is closing.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import app.obtavik.secure.BackupActivity;

public final class BackupDismissListener implements DialogInterface.OnDismissListener {
    public final BackupActivity activity;
    public final PassphraseField passphraseRow;
    public final AlertDialog dialog;
    public final Button button;

    public BackupDismissListener(BackupActivity activity, PassphraseField passphraseRow, AlertDialog dialog, Button button) {
        super();
        this.activity = activity;
        this.passphraseRow = passphraseRow;
        this.dialog = dialog;
        this.button = button;
    }

    @Override
    public final void onDismiss(DialogInterface callbackDialog) {
        UiStyles.clearSensitiveText(passphraseRow.passphraseInput);
        // The references are cleared only if they still point at this dialog, so a newer dialog
        // shown since then stays in place.
        if (activity.dialog == dialog) {
            activity.dialog = null;
            activity.extraField = null;
        }
        if (!activity.exporting && !activity.isFinishing() && !activity.isDestroyed()) {
            button.setEnabled(true);
        }
    }
}
