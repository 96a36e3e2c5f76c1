/*
 * Reports the outcome of a settings-screen vault operation; the constructor used sets the mode.
 * Mode 0 covers disabling or resetting biometric unlock, and mode 1 covers changing the vault
 * passphrase. On failure the message goes into the still-open dialog through
 * SettingsActivity.setDialogReady. On success that dialog is dismissed and a new one explains the
 * result, adding a note when deletion of the Keystore key could not be confirmed.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.TextView;

import app.obtavik.secure.SettingsActivity;

public final class ResultDialogTask implements Runnable {
    public final int mode;
    public final SettingsActivity activity;
    public final VaultException error;
    public final TextView messageView;
    public final boolean biometricReset;
    public final AlertDialog dialog;
    public final boolean keyDeletionConfirmed;

    /**
     * Mode 0 constructor; the two overloads differ in parameter order, with the reset flag second
     * here but both flags last in mode 1.
     */
    public ResultDialogTask(SettingsActivity activity, VaultException exception, boolean resetBiometricUnlock, AlertDialog dialog, TextView messageView, boolean keyDeletionConfirmed) {
        super();
        this.mode = 0;
        this.activity = activity;
        this.error = exception;
        this.biometricReset = resetBiometricUnlock;
        this.dialog = dialog;
        this.messageView = messageView;
        this.keyDeletionConfirmed = keyDeletionConfirmed;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // busy is cleared before the finishing check, so it is reset even when the screen
                // is closing.
                activity.busy = false;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    break;
                }
                activity.refreshBiometricStatus();
                if (error != null) {
                    final String message;
                    // Code 2 is reported as a wrong passphrase whichever action failed; other
                    // codes pick the message by the reset flag.
                    if (error.code == 2) {
                        message = "Vault passphrase is incorrect.";
                    } else if (biometricReset) {
                        message = "Biometric unlock could not be reset.";
                    } else {
                        message = "Biometric unlock could not be disabled.";
                    }
                    SettingsActivity.setDialogReady(dialog, messageView, message);
                } else {
                    // The input dialog is dismissed before the summary dialog is built and shown.
                    dialog.dismiss();
                    String biometricAction;
                    if (biometricReset) {
                        biometricAction = "Biometric unlock returned to its initial Disabled state.";
                    } else {
                        biometricAction = "Biometric unlock is disabled. Protected commands now require the vault passphrase.";
                    }
                    if (!keyDeletionConfirmed) {
                        // An unconfirmed deletion adds a note that deleting the Keystore key could not
                        // be confirmed.
                        biometricAction += " The unusable vault wrapper was removed, but deletion of the obsolete Android Keystore key could not be confirmed; without the wrapper it cannot unlock the vault.";
                    }
                    UiStyles.showDialog(new AlertDialog.Builder(activity)
                            .setTitle(biometricReset ? "Biometric unlock reset" : "Biometric unlock disabled")
                            .setMessage(biometricAction)
                            .setPositiveButton("OK", null));
                }
                break;
            }
            default: {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    break;
                }
                // In mode 1 an error leaves the dialog open with the message and skips the
                // biometric status refresh.
                if (error != null) {
                    final String message = error.code == 2 ? "Vault passphrase is incorrect." : "The vault passphrase could not be changed.";
                    SettingsActivity.setDialogReady(dialog, messageView, message);
                    break;
                }
                activity.refreshBiometricStatus();
                dialog.dismiss();
                String message = "Commands are now protected by a new vault key. The previous passphrase cannot decrypt this vault.";
                // The Keystore note is nested in the biometric note: with biometricReset true and
                // keyDeletionConfirmed false both are appended, and with biometricReset false
                // neither is.
                if (biometricReset) {
                    message += " Biometric unlock was disabled because it wrapped the previous key. You can enable it again from Settings.";
                    if (!keyDeletionConfirmed) {
                        message += " The Android Keystore key could not be confirmed deleted; without the wrapper it cannot unlock the vault.";
                    }
                }
                UiStyles.showDialog(new AlertDialog.Builder(activity)
                        .setTitle("Vault passphrase changed")
                        .setMessage(message)
                        .setPositiveButton("OK", null));
                break;
            }
        }
    }

    /**
     * Mode 1 constructor: biometricDisabled becomes biometricReset and keyDeleted becomes
     * keyDeletionConfirmed.
     */
    public ResultDialogTask(SettingsActivity activity, VaultException error, AlertDialog dialog, TextView messageView, boolean biometricDisabled, boolean keyDeleted) {
        super();
        this.mode = 1;
        this.activity = activity;
        this.error = error;
        this.dialog = dialog;
        this.messageView = messageView;
        this.biometricReset = biometricDisabled;
        this.keyDeletionConfirmed = keyDeleted;
    }
}
