/*
 * Receives the strength-policy verdict for a new passphrase. A failing passphrase is wiped along
 * with its confirmation and the user is asked to retry; a passing one goes on to the passphrase
 * change.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import app.obtavik.secure.SettingsActivity;

public final class PassphraseResultHandler implements BooleanCallback {
    public final SettingsActivity activity;
    public final char[] passphrase;
    public final char[] confirmation;
    public final TextView statusView;
    public final EditText input;
    public final AlertDialog dialog;

    public PassphraseResultHandler(SettingsActivity activity, char[] passphrase, char[] confirmation, TextView statusView, EditText input, AlertDialog dialog) {
        this.activity = activity;
        this.passphrase = passphrase;
        this.confirmation = confirmation;
        this.statusView = statusView;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public final void onResult(boolean meetsPolicy) {
        if (!meetsPolicy) {
            // Both arrays are wiped whether or not the activity is still active, so nothing is
            // kept for a retry.
            SettingsActivity.wipeAll(passphrase, confirmation);
            if (activity.isActive()) {
                statusView.setText("Choose a stronger vault passphrase.");
                // Posting the refocus lets it run after the status update; DeferredTask mode 1
                // then checks that the dialog and field are still showing.
                input.post(new DeferredTask(activity, dialog, input, 1));
            }
            return;
        }
        // startPassphraseChange takes ownership of both arrays.
        activity.startPassphraseChange(passphrase, confirmation, dialog, statusView);
    }
}
