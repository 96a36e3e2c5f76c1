package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.obtavik.secure.SettingsActivity;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Set directly on the button, so the dialog stays open while input is checked and errors appear in
 * statusView.
 */
public final class ResetClickListener implements View.OnClickListener {
    public final SettingsActivity activity;
    public final EditText passphraseInput;
    public final EditText confirmInput;
    public final String expected;
    public final TextView statusView;
    public final AlertDialog dialog;
    public final boolean reset;

    public ResetClickListener(AlertDialog alertDialog, EditText editText, EditText editText2, TextView textView, SettingsActivity settingsActivity, String str, boolean z) {
        this.activity = settingsActivity;
        this.passphraseInput = editText;
        this.confirmInput = editText2;
        this.expected = str;
        this.statusView = textView;
        this.dialog = alertDialog;
        this.reset = z;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = SettingsActivity.NONE;
        EditText editText = this.passphraseInput;
        char[] sensitiveChars = UiStyles.getSensitiveChars(editText);
        EditText editText2 = this.confirmInput;
        char[] sensitiveChars2 = UiStyles.getSensitiveChars(editText2);
        // Both fields are cleared right after reading, so every attempt, failed or not, needs the
        // text typed again.
        UiStyles.clearSensitiveText(editText);
        UiStyles.clearSensitiveText(editText2);
        String str = this.expected;
        // Only the confirmation is compared with expected. The passphrase is merely required to be
        // non-empty and is passed on to the worker.
        boolean zEquals = Arrays.equals(sensitiveChars2, str.toCharArray());
        SecureRandom secureRandom = CryptoUtil.RANDOM;
        // The confirmation chars are zeroed right after the comparison. The passphrase is zeroed
        // on each rejecting path and otherwise handed to PassphraseWorker.
        Arrays.fill(sensitiveChars2, (char) 0);
        TextView textView = this.statusView;
        if (sensitiveChars.length == 0) {
            Arrays.fill(sensitiveChars, (char) 0);
            textView.setText("Vault passphrase is incorrect.");
            return;
        }
        if (!zEquals) {
            Arrays.fill(sensitiveChars, (char) 0);
            textView.setText("Type " + str + " exactly to continue.");
            return;
        }
        boolean z = this.reset;
        // reset picks the busy text and thread name: a full reset or deleting entries only.
        String str2 = z ? "Resetting vault…" : "Deleting entries…";
        AlertDialog alertDialog = this.dialog;
        SettingsActivity.setDialogBusy(alertDialog, textView, str2);
        new Thread(new PassphraseWorker(this.activity, z, sensitiveChars, alertDialog, textView), z ? "vault-reset" : "vault-delete-entries").start();
    }
}
