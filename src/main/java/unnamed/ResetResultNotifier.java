/*
 * Reports the outcome of a vault reset or a delete-all in SettingsActivity, and does nothing once
 * the activity is finishing or destroyed. On failure it keeps the dialog open with a message. On
 * success it dismisses the dialog and then either goes to setup or reports how many entries were
 * removed. It adds a warning when housekeepingOk is false.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import app.obtavik.secure.SettingsActivity;
import app.obtavik.secure.SetupActivity;

public final class ResetResultNotifier implements Runnable{
	public final SettingsActivity activity;
	public final boolean success;
	public final VaultException error;
	public final boolean reset;
	public final AlertDialog dialog;
	public final TextView statusView;
	public final boolean housekeepingOk;
	public final int count;

	public ResetResultNotifier(SettingsActivity settings, boolean success, VaultException error, boolean reset, AlertDialog dialog, TextView status, boolean housekeepingOk, int count) {
		this.activity = settings;
		this.success = success;
		this.error = error;
		this.reset = reset;
		this.dialog = dialog;
		this.statusView = status;
		this.housekeepingOk = housekeepingOk;
		this.count = count;
	}
	@Override
	public final void run() {
		if (activity.isFinishing() || activity.isDestroyed())
			return;
		if (!success) {
			// Error code 2 takes precedence and is shown as a wrong passphrase. Otherwise the text
			// depends on whether a reset or a delete failed.
			String message = error != null && error.code == 2 ? "Vault passphrase is incorrect." : reset ? "The vault could not be reset." : "The entries could not be deleted.";
			SettingsActivity.setDialogReady(dialog, statusView, message);
			return;
		}
		dialog.dismiss();
		if (reset) {
			if (!housekeepingOk) {
				// With the warning, setup is reached only through this non-cancelable dialog's
				// button, not at once.
				UiStyles.showDialog(new AlertDialog.Builder(activity)
						.setTitle("Vault reset with a warning")
						.setMessage("The vault and protected entries were deleted, but some Android housekeeping could not be confirmed. Old widgets or notifications may need to be removed manually.")
						.setCancelable(false)
						.setPositiveButton("Continue to setup", new DialogClickHandler(activity, 2)));
				return;
			}
			// NEW_TASK together with CLEAR_TASK replaces the current task, so Back does not return
			// to settings.
			Intent setup = new Intent(activity, SetupActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(setup);
			activity.finish();
			return;
		}
		// For example, a count of 1 gives "1 entry was permanently removed." and a count of 3
		// gives "3 entries were permanently removed."
		String message = count + (count == 1 ? " entry was permanently removed."
				: " entries were permanently removed.");
		if (!housekeepingOk)
			message += " Some Android housekeeping could not be confirmed; the entries are still deleted.";
		UiStyles.showDialog(new AlertDialog.Builder(activity)
				.setTitle("All entries deleted")
				.setMessage(message)
				.setPositiveButton("OK", null));
	}

}
