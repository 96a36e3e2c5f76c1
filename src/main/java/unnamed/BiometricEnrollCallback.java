/*
 * Handles the settings screen's biometric enrollment callbacks. storeKeys starts BiometricUnlock
 * with a new kind-1 instance, which then receives onSuccess, onFailure or onCancelled. Each of
 * those clears settings.busy and refreshes the biometric status before any dialog. On failure,
 * another instance of kind 2 goes to handleBiometricStatus, and that instance's onConfirm opens
 * the system biometric settings.
 */
package unnamed;

import android.app.AlertDialog;

import app.obtavik.secure.SettingsActivity;

public final class BiometricEnrollCallback implements KeyOperationCallback, ResultListener, DialogCallback
{
    public final int kind;
    public final SettingsActivity settings;

    public BiometricEnrollCallback(SettingsActivity settings, int kind)
    {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public void onFailure(UnlockError error)
    {
        // Busy is cleared on every outcome path: onFailure, onCancelled and onSuccess.
        settings.busy = false;
        settings.refreshBiometricStatus();
        // A true result returns here, so the generic enable-failure dialog below appears only when
        // this call returns false.
        if (VaultBiometrics.handleBiometricStatus(settings, error, new BiometricEnrollCallback(settings, 2))) {
            return;
        }
        VaultBiometrics.showEnableFailure(settings, error,
                "The vault is unchanged and remains available with its vault passphrase.",
                new StartupRunnable(1));
    }

    @Override
    public void onConfirm()
    {
        // When the system settings screen cannot be opened, a message points the user back to the
        // passphrase instead.
        if (!VaultBiometrics.openBiometricSettings(settings)) {
            UiStyles.showMessageDialog(settings, "Android biometric settings could not be opened. The vault remains available with its passphrase.");
        }
    }

    @Override
    public void storeKeys(byte[] vaultKey, byte[] authorizationSnapshot)
    {
        // The callback passed on is a fresh instance with kind 1, so this instance's kind does not
        // carry over.
        BiometricUnlock.startUnlock(settings, vaultKey, authorizationSnapshot, new BiometricEnrollCallback(settings, 1));
    }

    @Override
    public void onCancelled()
    {
        // Every kind takes the same path: busy is cleared and the status refreshed, with no dialog
        // shown.
        switch (kind) {
            case 0:
                settings.busy = false;
                settings.refreshBiometricStatus();
                break;
            default:
                settings.busy = false;
                settings.refreshBiometricStatus();
                break;
        }
    }

    @Override
    public void onCancel()
    {
    }

    @Override
    public void onSuccess()
    {
        settings.busy = false;
        // biometricState is read below only after this refresh has run.
        settings.refreshBiometricStatus();
        // The warning state selects the message that mentions the reviewed protection findings.
        boolean findingsReviewed = (settings.biometricState == SettingsActivity.BIO_STATUS_WARNING);
        AlertDialog.Builder dialog = new AlertDialog.Builder(settings)
                .setTitle("Biometric unlock enabled")
                .setMessage(findingsReviewed
                        ? "A Class 3 biometric can now unlock protected commands with the device-specific protection findings you reviewed."
                        : "A Class 3 biometric can now unlock protected commands.")
                .setPositiveButton("OK", null);
        UiStyles.showDialog(dialog);
    }
}
