/*
 * Runs one of three jobs chosen by kind. The target and three untyped arguments are cast to the
 * types each branch expects, so a mismatched caller gets a ClassCastException inside run. Kind 0
 * starts a backup export. Kind 1 modifies the vault through CryptoWorker and posts the outcome
 * with runOnUiThread. Any other kind finishes vault creation on the setup screen, updating views
 * and showing a dialog directly.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import app.obtavik.secure.BackupActivity;
import app.obtavik.secure.SetupActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskRunnable implements Runnable
{
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;

    public TaskRunnable(Object target, Object first, Object second, Object third, int kind)
    {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void run()
    {
        switch (kind) {
            case 0: {
                BackupActivity activity = (BackupActivity) target;
                char[] passphrase = (char[]) first;
                Button exportButton = (Button) second;
                TextView statusView = (TextView) third;
                activity.runExport(passphrase, null, false, exportButton, statusView);
                break;
            }
            case 1: {
                VaultStore store = (VaultStore) target;
                byte[] passphrase = (byte[]) first;
                byte[] vaultKey = (byte[]) second;
                SecretBag secrets = (SecretBag) third;
                BackupActivity owner = (BackupActivity) store.target;
                // The count is taken before the finally block wipes the bag: 0 when the bag is
                // closed, otherwise its size, so a 3-item bag reports 3.
                int imported = secrets.closed ? 0 : secrets.items.size();
                VaultException failure = null;
                try {
                    // Only VaultException is caught; any other exception still runs the wipes but
                    // skips posting a result.
                    new VaultStore(owner).modifyVault(vaultKey,
                            new CryptoWorker(passphrase, secrets, 0));
                } catch (VaultException exception) {
                    failure = exception;
                } finally {
                    // All three secrets are zeroed on success and failure alike, before the result
                    // is posted.
                    CryptoUtil.wipe(passphrase);
                    CryptoUtil.wipe(vaultKey);
                    secrets.wipeAll();
                }
                // failure stays null when the modification succeeded.
                owner.runOnUiThread(new ImportCompleteRunnable(owner, failure, imported));
                break;
            }
            default: {
                SetupActivity activity = (SetupActivity) target;
                BiometricPolicyTask pendingKdf = (BiometricPolicyTask) first;
                byte[] password = (byte[]) second;
                VaultException failure = (VaultException) third;
                // A closing screen gets no UI update; the key material is wiped and the task ends.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    if (pendingKdf != null) {
                        pendingKdf.wipeSecret();
                    }
                    CryptoUtil.wipe(password);
                    return;
                }
                // On failure the same wipes run, and the create button is enabled again so vault
                // creation can be retried.
                if (failure != null) {
                    if (pendingKdf != null) {
                        pendingKdf.wipeSecret();
                    }
                    CryptoUtil.wipe(password);
                    activity.statusView.setTextColor(UiStyles.COLOR_ERROR);
                    activity.statusView.setText("Vault creation failed. No vault was activated.");
                    activity.createButton.setEnabled(true);
                    return;
                }
                // On success the activity takes the task and the password bytes instead of wiping
                // them here.
                activity.kdfTask = pendingKdf;
                activity.passwordBytes = password;
                activity.statusView.setTextColor(UiStyles.COLOR_ACCENT);
                activity.statusView.setText("Vault created.");
                // One flag is shared by both button listeners and the cancel listener, so all
                // three see a single decided state.
                AtomicBoolean optionalBiometricDecided = new AtomicBoolean(false);
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                    .setTitle("Vault created")
                    .setMessage("Would you like to add optional biometric unlock now?\n\nTermux Vault requires a Class 3 (strong) biometric to protect the vault key. Class 2 biometrics and device credentials are not used for vault unlock.")
                    .setPositiveButton("Add Class 3 biometric", new SetupClickListener(activity, optionalBiometricDecided, 0))
                    .setNegativeButton("Not now", new SetupClickListener(activity, optionalBiometricDecided, 1))
                    .setOnCancelListener(new CancelListener(activity, optionalBiometricDecided));
                UiStyles.createSecureDialog(dialog).show();
                break;
            }
        }
    }
}
