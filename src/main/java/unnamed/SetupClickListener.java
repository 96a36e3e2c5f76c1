/*
 * Handles the setup dialog's buttons. Mode 0 tries to enable biometric unlock using the activity's
 * pending task and password bytes, and any other mode clears the secrets and moves on. The shared
 * AtomicBoolean lets only the first button press or cancel act.
 */
package unnamed;

import android.content.DialogInterface;

import app.obtavik.secure.SetupActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SetupClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final SetupActivity activity;
    public final AtomicBoolean handled;

    public SetupClickListener(SetupActivity activity, AtomicBoolean handled, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.handled = handled;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
            case 0: {
                // The flag is claimed before checking availability, so while the status dialog is
                // shown, this listener does nothing again.
                if (!handled.compareAndSet(false, true)) return;
                final int availability = VaultBiometrics.getBiometricAvailability(activity);
                // Only availability 1 goes ahead; any other value is shown in a status dialog with
                // a SetupToggleCallback.
                if (availability != 1) {
                    VaultBiometrics.showBiometricStatusDialog(activity, availability,
                            new SetupToggleCallback(activity, true));
                    return;
                }
                final BiometricPolicyTask pendingTask = activity.kdfTask;
                final byte[] passphrase = activity.passwordBytes;
                // The fields are cleared before use, so from here on only this method holds the
                // task and the passphrase.
                activity.kdfTask = null;
                activity.passwordBytes = null;
                // If either one is missing, the other is wiped and the main screen opens without
                // going ahead.
                if (pendingTask == null || passphrase == null) {
                    if (pendingTask != null) pendingTask.wipeSecret();
                    CryptoUtil.wipe(passphrase);
                    activity.launchMainActivity(false);
                    return;
                }
                BiometricUnlock.startUnlock(activity, (byte[]) pendingTask.second, passphrase,
                        new VaultStore(activity, 9));
                break;
            }
            default: {
                if (!handled.compareAndSet(false, true)) return;
                // This is the same cleanup that cancelling the dialog runs.
                activity.clearSecretsAndLaunch(false);
                break;
            }
        }
    }
}
