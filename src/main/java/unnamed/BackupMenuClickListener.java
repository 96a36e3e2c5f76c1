/*
 * Handles the buttons of a backup dialog by mode. Mode 0 imports the pending bag after a biometric
 * unlock, mode 1 cancels the pending task, and any other mode finishes the activity.
 */
package unnamed;

import android.content.DialogInterface;

import app.obtavik.secure.BackupActivity;

public final class BackupMenuClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final BackupActivity activity;

    public BackupMenuClickListener(BackupActivity backupActivity, int mode) {
        this.mode = mode;
        this.activity = backupActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        BackupActivity backupActivity = this.activity;
        switch (mode) {
            case 0:
                SecretBag backupData = backupActivity.pendingTask;
                // With no pending bag there is nothing to import; the exporting flag blocks a
                // second import while one is already under way.
                if (backupData == null || backupActivity.exporting) {
                    return;
                }
                backupActivity.exporting = true;
                int count;
                // A closed bag counts as zero items, so the prompt reads "Import 0 protected
                // commands into this vault". Exactly one item picks the singular wording.
                if (backupData.closed) {
                    count = 0;
                } else {
                    count = backupData.items.size();
                }
                String prompt = count == 1 ? "Import 1 protected command into this vault" : "Import " + Math.max(0, count) + " protected commands into this vault";
                VaultStore secretStore = new VaultStore(backupActivity, 2);
                VaultBiometrics.runBiometricUnlock(backupActivity, new EntryResolver(prompt, 3), secretStore);
                return;
            case 1:
                backupActivity.cancelPendingTask();
                return;
            default:
                backupActivity.finish();
                return;
        }
    }
}
