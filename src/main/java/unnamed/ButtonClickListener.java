/*
 * A click handler for two screens, with the mode set by the constructor used: one is for
 * decrypting a pasted backup and the other for changing the vault passphrase. Each reads the
 * sensitive fields into char arrays and clears the fields straight away, then checks the input. A
 * failed check shows a status message and wipes the arrays. Otherwise the arrays go to a
 * background BackupTask or to the settings change path.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.obtavik.secure.BackupActivity;
import app.obtavik.secure.SettingsActivity;

import java.util.Arrays;

public final class ButtonClickListener implements View.OnClickListener {
    /**
     * 0 from the backup constructor and 1 from the settings constructor; onClick treats any value
     * other than 0 as the settings case.
     */
    public final int mode;
    public final SelectionBaseActivity activity;
    /**
     * The three views hold different widgets per mode: in mode 0 the passphrase field, hint text
     * and action button, and in mode 1 the current, new and confirm fields. onClick casts them
     * back to match.
     */
    public final View inputView;
    public final TextView secondView;
    public final TextView thirdView;
    public final TextView statusView;
    public final AlertDialog dialog;

    /**
     * Builds mode 0. The button is stored in thirdView and the hint text in secondView, which is
     * not the order of the parameters.
     */
    public ButtonClickListener(PassphraseField passphraseField, AlertDialog dlg, Button actionButton, TextView statusFieldRef, TextView hintTextView, BackupActivity activity) {
        this.mode = 0;
        this.activity = activity;
        this.inputView = passphraseField;
        this.statusView = statusFieldRef;
        this.thirdView = actionButton;
        this.secondView = hintTextView;
        this.dialog = dlg;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                {
                    // Decrypts a pasted encrypted backup with the entered backup passphrase.
                    BackupActivity backupActivity = (BackupActivity) this.activity;
                    PassphraseField passphraseField = (PassphraseField) this.inputView;
                    Button button = (Button) this.thirdView;
                    EditText passphraseInput = passphraseField.passphraseInput;
                    char[] passphrase = UiStyles.getSensitiveChars(passphraseInput);
                    // The field is cleared before any check, so a rejected attempt still leaves no
                    // passphrase in it.
                    UiStyles.clearSensitiveText(passphraseInput);
                    if (passphrase.length == 0) {
                        Arrays.fill(passphrase, '\0');
                        statusView.setText("Enter the backup passphrase.");
                    } else {
                        char[] backupText = UiStyles.getSensitiveChars(backupActivity.backupTextField);
                        if (backupText.length == 0) {
                            // Both arrays are wiped on this early return. They are passed on, and
                            // not wiped here, only when both are non-empty.
                            BackupActivity.wipePassphrases(backupText, passphrase);
                            statusView.setText("Paste a backup first.");
                        } else {
                            // Setting exporting, disabling this button and both dialog buttons,
                            // and making the dialog non-cancelable keeps the user from starting a
                            // second decrypt or closing the dialog while the thread runs.
                            backupActivity.exporting = true;
                            button.setEnabled(false);
                            secondView.setText("Decrypting encrypted backup\u2026");
                            dialog.setCancelable(false);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                            statusView.setText("Decrypting\u2026");
                            // Runs on a named background thread that also receives the button,
                            // dialog and both text views for reporting the outcome.
                            new Thread(new BackupTask(backupActivity, backupText, true, passphrase, button, dialog, statusView, secondView), "vault-backup-decrypt").start();
                        }
                    }
                    return;
                }
            default:
                {
                    // Changes the vault passphrase after checking the new one was entered twice.
                    SettingsActivity settingsActivity = (SettingsActivity) this.activity;
                    EditText currentField = (EditText) this.inputView;
                    EditText newField = (EditText) this.secondView;
                    EditText confirmField = (EditText) this.thirdView;
                    // All three fields are read before any is cleared, and all are cleared
                    // whatever the outcome.
                    char[] current = UiStyles.getSensitiveChars(currentField);
                    char[] newPassphrase = UiStyles.getSensitiveChars(newField);
                    char[] confirmation = UiStyles.getSensitiveChars(confirmField);
                    UiStyles.clearSensitiveText(currentField);
                    UiStyles.clearSensitiveText(newField);
                    UiStyles.clearSensitiveText(confirmField);
                    // An empty current passphrase is rejected with the same message as a wrong
                    // one, without reaching the vault.
                    if (current.length == 0) {
                        SettingsActivity.wipeAll(current, newPassphrase, confirmation);
                        statusView.setText("Vault passphrase is incorrect.");
                    } else if (newPassphrase.length != 0 && Arrays.equals(newPassphrase, confirmation)) {
                        // Only the confirmation is wiped here; the current and new passphrases are
                        // passed on to the change path.
                        Arrays.fill(confirmation, '\0');
                        boolean needsConfirmation = VaultBiometrics.isWeakPassphrase(newPassphrase);
                        // When isWeakPassphrase is true, the change waits for confirmWeakPassphrase
                        // before PassphraseResultHandler runs.
                        if (needsConfirmation) {
                            VaultBiometrics.confirmWeakPassphrase(settingsActivity, 1, new PassphraseResultHandler(settingsActivity, current, newPassphrase, statusView, newField, dialog));
                        } else {
                            settingsActivity.startPassphraseChange(current, newPassphrase, dialog, statusView);
                        }
                    } else {
                        SettingsActivity.wipeAll(current, newPassphrase, confirmation);
                        statusView.setText("Use matching, non-empty vault passphrases.");
                    }
                    return;
                }
        }
    }

    /**
     * Builds mode 1 for the settings passphrase-change dialog.
     */
    public ButtonClickListener(AlertDialog dialog, EditText currentField, EditText newField, EditText confirmField, TextView statusField, SettingsActivity activity) {
        this.mode = 1;
        this.activity = activity;
        this.inputView = currentField;
        this.secondView = newField;
        this.thirdView = confirmField;
        this.statusView = statusField;
        this.dialog = dialog;
    }

}
