/*
 * Clears the activity's exporting flag. Then, if the activity is still alive, it shows the error
 * text, or refreshes every widget and shows an import summary.
 */
package unnamed;

import android.app.AlertDialog;

import app.obtavik.secure.BackupActivity;
import app.obtavik.secure.CommandWidgetProvider;

// Reports the result of a backup import.
public final class ImportCompleteRunnable implements Runnable {
    public final BackupActivity activity;
    public final VaultException error;
    public final int entryCount;

    public ImportCompleteRunnable(BackupActivity activity, VaultException error, int entryCount) {
        this.activity = activity;
        this.error = error;
        this.entryCount = entryCount;
    }

    @Override
    public final void run() {
        // The flag is cleared before the lifecycle check, so a finishing activity is never left
        // with exporting set.
        activity.exporting = false;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (error != null) {
            UiStyles.showMessageDialog(activity, error.getMessage());
            return;
        }
        CommandWidgetProvider.updateAllWidgets(activity);
        // Widgets are refreshed before the summary. A count of 1 reads "1 entry was appended", 3
        // reads "3 entries were appended", and 0 also takes the plural.
        UiStyles.showDialog(new AlertDialog.Builder(activity)
                .setTitle("Import complete")
                .setMessage(entryCount + (entryCount == 1 ? " entry was" : " entries were") + " appended to the vault.")
                .setPositiveButton("Close", new BackupMenuClickListener(activity, 2)));
    }
}
