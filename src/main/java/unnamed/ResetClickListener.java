/*
 * Validates the reset or delete-entries dialog when its button is clicked, then passes the
 * passphrase to a PassphraseWorker on a background thread. Both fields are read and cleared first,
 * and the confirmation is compared with expected. On a failed check, the dialog shows a message
 * and stays as it is; on success it is marked busy before the worker starts.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.obtavik.secure.SettingsActivity;

import java.util.Arrays;

public final class ResetClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final EditText passphraseInput;
    public final EditText confirmInput;
    public final String expected;
    public final TextView statusView;
    public final AlertDialog dialog;
    public final boolean reset;

    public ResetClickListener(AlertDialog dialog, EditText passphraseInput, EditText confirmInput, TextView statusView, SettingsActivity activity, String expected, boolean reset) {
        this.activity = activity;
        this.passphraseInput = passphraseInput;
        this.confirmInput = confirmInput;
        this.expected = expected;
        this.statusView = statusView;
        this.dialog = dialog;
        this.reset = reset;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        char[] passphrase = UiStyles.getSensitiveChars(this.passphraseInput);
        char[] confirmation = UiStyles.getSensitiveChars(this.confirmInput);
        UiStyles.clearSensitiveText(this.passphraseInput);
        UiStyles.clearSensitiveText(this.confirmInput);
        // The confirmation is compared as char arrays so it can be zeroed right after. Only an
        // exact, case-sensitive match of every character counts.
        boolean confirmed = Arrays.equals(confirmation, this.expected.toCharArray());
        Arrays.fill(confirmation, (char) 0);
        // An empty passphrase is rejected before the confirmation check, so an empty field never
        // reaches the worker even if the confirmation matches.
        if (passphrase.length == 0) {
            Arrays.fill(passphrase, (char) 0);
            this.statusView.setText("Vault passphrase is incorrect.");
            return;
        }
        if (!confirmed) {
            Arrays.fill(passphrase, (char) 0);
            this.statusView.setText("Type " + this.expected + " exactly to continue.");
            return;
        }
        String busyText = this.reset ? "Resetting vault…" : "Deleting entries…";
        SettingsActivity.setDialogBusy(this.dialog, this.statusView, busyText);
        // The passphrase array is not wiped here because the worker receives it. reset picks both
        // the busy text and the thread name.
        new Thread(new PassphraseWorker(this.activity, this.reset, passphrase, this.dialog, this.statusView), this.reset ? "vault-reset" : "vault-delete-entries").start();
    }
}
