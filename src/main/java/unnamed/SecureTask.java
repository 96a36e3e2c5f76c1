/*
 * Casts the four generic arguments to what the chosen mode needs. Mode 0 forwards to
 * BackupActivity.runExport with the flag set to true. Mode 1 creates the biometric key,
 * initialises an AES/GCM encryption cipher with it, and posts a mode 1 BiometricTask. If setup
 * fails, it deletes the key and posts null cipher and findings. The default mode changes the vault
 * passphrase under VaultStore.LOCK, deletes the biometric key when rewrapping reports a change,
 * and posts a ResultDialogTask with the outcome.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import app.obtavik.secure.BackupActivity;
import app.obtavik.secure.SettingsActivity;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/**
 * Background work for the vault activities, selected by mode.
 */
public final class SecureTask implements Runnable {
    /**
     * 0 runs the export, 1 sets up the biometric key, and any other value changes the passphrase.
     */
    public final int mode;
    public final SelectionBaseActivity target;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;
    public final Object fourthArg;

    public SecureTask(SelectionBaseActivity target, Object first, Object second, Object third, Object fourth, int mode) {
        this.mode = mode;
        this.target = target;
        this.firstArg = first;
        this.secondArg = second;
        this.thirdArg = third;
        this.fourthArg = fourth;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                final BackupActivity backupActivity = (BackupActivity) target;
                final char[] backupPassphrase = (char[]) firstArg;
                final char[] confirmation = (char[]) secondArg;
                final Button exportBackupButton = (Button) thirdArg;
                final TextView exportStatusView = (TextView) fourthArg;
                backupActivity.runExport(backupPassphrase, confirmation, true, exportBackupButton, exportStatusView);
                return;
            }
            case 1: {
                CancelableSession session = (CancelableSession) firstArg;
                byte[] passphraseBytes = (byte[]) secondArg;
                byte[] askEveryTimePassphrase = (byte[]) thirdArg;
                ResultListener authenticatedAction = (ResultListener) fourthArg;
                Cipher activeCipher = null;
                BiometricFindings biometricFindings = null;
                try {
                    BiometricPolicyTask metadata = VaultBiometrics.createBiometricKey();
                    SecretKey biometricKey = (SecretKey) metadata.first;
                    Cipher biometricCipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // Encrypt-mode init without parameters lets the provider choose the GCM IV,
                    // which BiometricTask later reads with getIV and checks for 12 bytes.
                    biometricCipher.init(Cipher.ENCRYPT_MODE, biometricKey);
                    // activeCipher is set only after init succeeds, so a failure before this point
                    // leaves it null for the UI step.
                    activeCipher = biometricCipher;
                    biometricFindings = (BiometricFindings) metadata.second;
                } catch (Exception e) {
                    try {
                        // Any setup failure deletes the key so no unused key stays behind; a
                        // failing delete is ignored.
                        VaultBiometrics.deleteBiometricKey();
                    } catch (GeneralSecurityException ignored) {
                    }
                }
                // Posted whether setup succeeded or not; BiometricTask mode 1 treats a null cipher
                // or null findings as a key preparation failure.
                target.runOnUiThread(new BiometricTask(session, target, passphraseBytes, askEveryTimePassphrase, activeCipher, biometricFindings, authenticatedAction));
                return;
            }
            default: {
                SettingsActivity settingsActivity = (SettingsActivity) target;
                final char[] currentPassphrase = (char[]) firstArg;
                final char[] newPassphrase = (char[]) secondArg;
                final AlertDialog progressDialog = (AlertDialog) thirdArg;
                final TextView progressView = (TextView) fourthArg;
                VaultException exchangeFailure = null;
                boolean biometricUnlockDisabled = false;
                // Starts true, so a key that was never deleted counts as removed; only a failing
                // delete sets it to false.
                boolean biometricKeyRemoved = true;
                try {
                    final boolean[] changed = {false};
                    VaultStore store = new VaultStore(settingsActivity);
                    // Read, unwrap, rewrap and save all happen under VaultStore.LOCK, so no other
                    // writer can change the file between the read and the save.
                    synchronized (VaultStore.LOCK) {
                        VaultData file = store.readVault();
                        byte[] vaultKey = VaultCrypto.unwrapVaultKey(file, currentPassphrase);
                        try {
                            changed[0] = VaultCrypto.rewrapEntries(file, vaultKey, newPassphrase);
                        } finally {
                            // The unwrapped key is zeroed even if rewrapping throws, before the
                            // save is attempted.
                            Arrays.fill(vaultKey, (byte) 0);
                        }
                        store.saveVault(file);
                    }
                    // A true result from rewrapEntries is reported as biometric unlock being
                    // disabled, and the biometric key is deleted because of it.
                    biometricUnlockDisabled = changed[0];
                    if (biometricUnlockDisabled) {
                        try {
                            VaultBiometrics.deleteBiometricKey();
                        } catch (GeneralSecurityException | RuntimeException e) {
                            biometricKeyRemoved = false;
                        }
                    }
                } catch (VaultException e) {
                    // A failed read, unwrap, rewrap or save leaves biometricUnlockDisabled false
                    // and passes the exception to the result dialog.
                    exchangeFailure = e;
                } finally {
                    // Both passphrase arrays are zeroed on every path, so callers must not reuse
                    // them. Exceptions other than VaultException propagate after this and post no
                    // result.
                    Arrays.fill(currentPassphrase, '\0');
                    Arrays.fill(newPassphrase, '\0');
                }
                settingsActivity.runOnUiThread(new ResultDialogTask(settingsActivity, exchangeFailure, progressDialog, progressView, biometricUnlockDisabled, biometricKeyRemoved));
                return;
            }
        }
    }
}
