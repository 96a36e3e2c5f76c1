/*
 * Background job for the settings screen, with two modes chosen by constructor. The constructor
 * taking the passphrase second (mode 0) removes biometric unlock from the vault. The one taking
 * reset second (mode 1) deletes the whole vault or just its entries, then clears the app's stored
 * state step by step. Each mode zeroes the passphrase once the vault step ends and posts a result
 * task to the UI thread with its outcome flags.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.widget.TextView;

import app.obtavik.secure.SettingsActivity;

import java.security.GeneralSecurityException;
import java.util.Arrays;

public final class PassphraseWorker implements Runnable {
    public final int mode;
    public final SettingsActivity activity;
    public final char[] passphrase;
    public final AlertDialog dialog;
    public final TextView statusView;
    public final boolean reset;

    public PassphraseWorker(SettingsActivity activity, boolean reset, char[] passphrase, AlertDialog dialog, TextView statusView) {
        this.mode = 1;
        this.activity = activity;
        this.reset = reset;
        this.passphrase = passphrase;
        this.dialog = dialog;
        this.statusView = statusView;
    }

    public PassphraseWorker(SettingsActivity activity, char[] passphrase, AlertDialog dialog, TextView statusView, boolean reset) {
        this.mode = 0;
        this.activity = activity;
        this.passphrase = passphrase;
        this.dialog = dialog;
        this.statusView = statusView;
        this.reset = reset;
    }

    @Override
    public final void run() {
        VaultException error = null;
        // This starts true, so a mode 1 run whose vault step fails still passes true here; the
        // result task also receives vaultCleared false in that case.
        boolean biometricCleared = true;
        switch (mode) {
            case 0: {
                try {
                    VaultStore store = new VaultStore(activity);
                    // Read, change and save all happen under VaultStore.LOCK so no other writer
                    // can interleave.
                    synchronized (VaultStore.LOCK) {
                        VaultData vault = store.readVault();
                        // Unwrapping with the passphrase comes before any change, so if it throws
                        // nothing is cleared or saved; the key is zeroed in the finally block even
                        // if clearing fails.
                        byte[] key = VaultCrypto.unwrapVaultKey(vault, passphrase);
                        try {
                            vault.biometricIv = null;
                            vault.biometricCiphertext = null;
                            vault.acceptedPolicyDeviations.clear();
                        } finally {
                            Arrays.fill(key, (byte) 0);
                        }
                        store.saveVault(vault);
                    }
                    // The keystore key is deleted after the vault is saved and the lock released;
                    // if that fails, the vault change stands and only biometricCleared drops to
                    // false.
                    try {
                        VaultBiometrics.deleteBiometricKey();
                    } catch (GeneralSecurityException | RuntimeException e) {
                        biometricCleared = false;
                    }
                } catch (VaultException e) {
                    error = e;
                } finally {
                    Arrays.fill(passphrase, '\0');
                }
                activity.runOnUiThread(new ResultDialogTask(activity, error, reset, dialog, statusView, biometricCleared));
                break;
            }
            default: {
                boolean vaultCleared = false;
                int entriesDeleted = 0;
                try {
                    VaultStore store = new VaultStore(activity);
                    if (reset) {
                        store.deleteVault(passphrase);
                    } else {
                        entriesDeleted = store.deleteEntries(passphrase);
                    }
                    // Reached only when the delete call returned; for a non-reset run,
                    // entriesDeleted holds the count it returned.
                    vaultCleared = true;
                } catch (VaultException e) {
                    error = e;
                } finally {
                    Arrays.fill(passphrase, '\0');
                }
                if (vaultCleared) {
                    // Each cleanup step that fails only marks the result as incomplete.
                    boolean prefsCleared = false;
                    try {
                        new ClearStateTask(activity, 0).clearState();
                        prefsCleared = true;
                    } catch (VaultException | RuntimeException e) {
                    }
                    // The notification cancel comes after the first clear, so its failure
                    // overrides a successful clear and sets prefsCleared to false.
                    try {
                        activity.getSystemService(NotificationManager.class).cancelAll();
                    } catch (RuntimeException e) {
                        prefsCleared = false;
                    }
                    boolean stateCleared = false;
                    try {
                        new ClearStateTask(activity, 1).clearState();
                        stateCleared = true;
                    } catch (VaultException | RuntimeException e) {
                    }
                    // prefsCleared ends true only if clears 0 and 1 and the notification cancel
                    // all succeeded.
                    prefsCleared &= stateCleared;
                    if (reset) {
                        boolean extraCleared = false;
                        try {
                            new ClearStateTask(activity, 2).clearState();
                            extraCleared = true;
                        } catch (VaultException | RuntimeException e) {
                        }
                        prefsCleared &= extraCleared;
                        try {
                            new ClearStateTask(activity, 3).clearState();
                        } catch (VaultException | RuntimeException e) {
                            biometricCleared = false;
                        }
                        // On reset, the biometric result requires every step: if clear 2 fails,
                        // prefsCleared is false and biometricCleared ends false even when clear 3
                        // and key deletion succeed.
                        biometricCleared &= prefsCleared;
                        try {
                            VaultBiometrics.deleteBiometricKey();
                        } catch (GeneralSecurityException | RuntimeException e) {
                            biometricCleared = false;
                        }
                    } else {
                        // Without reset, no clear 2, clear 3 or keystore step runs, so the flag
                        // only mirrors the shared clears.
                        biometricCleared = prefsCleared;
                    }
                }
                activity.runOnUiThread(new ResetResultNotifier(activity, vaultCleared, error, reset, dialog, statusView, biometricCleared, entriesDeleted));
                break;
            }
        }
    }
}
