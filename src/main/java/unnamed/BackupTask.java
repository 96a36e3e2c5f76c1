/*
 * Runs the two halves of a backup import. The passphrase constructor builds mode 1, which calls
 * VaultBackupCodec.parseBackup, wipes both passphrase arrays and posts a mode 0 task to the UI
 * thread carrying the parsed SecretBag or the VaultException. Mode 0 clears the activity's
 * exporting flag and re-enables the button. It then either shows the error in the passphrase
 * prompt or the error view, or stores the bag as the activity's pending task and asks the user to
 * confirm or cancel the import. If the activity is finishing or destroyed when the result arrives,
 * the bag is wiped and no view is touched.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import app.obtavik.secure.BackupActivity;

import java.io.Serializable;

public final class BackupTask implements Runnable {
    /**
     * 0 for the UI-thread result step and 1 for the parse step; each constructor fixes it.
     */
    public final int mode;
    public final BackupActivity activity;
    public final Object data;
    public final Button button;
    public final Serializable payload;
    public final AlertDialog dialog;
    public final TextView statusView;
    public final TextView errorView;
    /**
     * In mode 1 this decides whether the confirmation is passed to parseBackup; in mode 0 it
     * decides whether backupTextField is wiped on success.
     */
    public final boolean clearInput;

    public BackupTask(BackupActivity activity, SecretBag decoded, Button button, VaultException failure, AlertDialog dialog, TextView statusView, TextView errorView, boolean clearInput) {
        this.mode = 0;
        this.activity = activity;
        this.data = decoded;
        this.button = button;
        this.payload = failure;
        this.dialog = dialog;
        this.statusView = statusView;
        this.errorView = errorView;
        this.clearInput = clearInput;
    }

    public BackupTask(BackupActivity activity, char[] passphrase, boolean clearInput, char[] confirmation, Button button, AlertDialog dialog, TextView statusView, TextView errorView) {
        this.mode = 1;
        this.activity = activity;
        this.data = passphrase;
        this.clearInput = clearInput;
        this.payload = confirmation;
        this.button = button;
        this.dialog = dialog;
        this.statusView = statusView;
        this.errorView = errorView;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                SecretBag decoded = (SecretBag) data;
                VaultException backupFailure = (VaultException) payload;
                activity.exporting = false;
                // A result that arrives while the activity is going away only wipes the decoded
                // secrets, because nothing would display them.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    if (decoded != null) decoded.wipeAll();
                    break;
                }
                button.setEnabled(true);
                AlertDialog passphrasePrompt = dialog;
                TextView passphrasePromptMessage = statusView;
                TextView storedCredentialErrorView = errorView;

                if (backupFailure != null) {
                    // While the prompt is still open, the error is shown inside it and its buttons
                    // and cancelability are restored so the user can try again. Otherwise the
                    // error goes to the error view.
                    if (passphrasePrompt != null && passphrasePrompt.isShowing()) {
                        passphrasePrompt.setCancelable(true);
                        passphrasePrompt.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        passphrasePrompt.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                        passphrasePromptMessage.setText(backupFailure.getMessage());
                        storedCredentialErrorView.setText("");
                    } else {
                        storedCredentialErrorView.setText(backupFailure.getMessage());
                    }
                } else {
                    if (clearInput) UiStyles.clearSensitiveText(activity.backupTextField);
                    if (passphrasePrompt != null && passphrasePrompt.isShowing()) passphrasePrompt.dismiss();
                    storedCredentialErrorView.setText("");
                    // Stored even when decoded is null, which replaces any earlier pending task.
                    activity.pendingTask = decoded;
                    if (decoded != null) {
                        // A closed bag counts as empty. Example: 3 items gives the title "Import 3
                        // entries?" and 1 item gives "Import 1 entry?".
                        int importCount = decoded.closed ? 0 : decoded.items.size();
                        if (importCount == 0) {
                            // There is nothing to import, so the pending task is cancelled before
                            // the notice appears.
                            activity.cancelPendingTask();
                            UiStyles.showDialog(new AlertDialog.Builder(activity)
                                    .setTitle("Backup is empty")
                                    .setMessage("The backup is valid and contains no entries. Nothing was changed.")
                                    .setPositiveButton("OK", null));
                        } else {
                            UiStyles.showDialog(new AlertDialog.Builder(activity)
                                    .setTitle("Import " + importCount + (importCount == 1 ? " entry?" : " entries?"))
                                    .setMessage("All entries will be appended in backup order. Duplicate titles and commands are allowed. Each imported entry receives a new internal ID; titles and command settings stay unchanged. Existing entries are untouched.")
                                    .setPositiveButton("Authenticate and import", new BackupMenuClickListener(activity, 0))
                                    .setNegativeButton("Cancel", new BackupMenuClickListener(activity, 1))
                                    .setOnCancelListener(new DialogCancelListener(activity, 0)));
                        }
                    }
                }
                break;
            }

            default: {
                SecretBag result = null;
                VaultException error = null;
                char[] passphrase = (char[]) data;
                char[] confirmation = (char[]) payload;
                try {
                    // parseBackup receives the confirmation only when clearInput is set; otherwise
                    // it receives null.
                    result = VaultBackupCodec.parseBackup(passphrase, clearInput ? confirmation : null);
                } catch (VaultException e) {
                    error = e;
                } finally {
                    // Both arrays are zeroed whether parsing returned or threw. If an exception
                    // other than VaultException is thrown, it propagates after the wipe and no
                    // result is posted.
                    BackupActivity.wipePassphrases(passphrase, confirmation);
                }
                BackupTask backupTask = new BackupTask(activity, result, button, error, dialog, statusView, errorView, clearInput);
                activity.runOnUiThread(backupTask);
                break;
            }
        }
    }
}
