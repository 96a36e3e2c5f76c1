/*
 * Handles the accept-or-reject answer that follows a backup passphrase check. A rejection zeroes
 * both passphrase arrays and, if the screen is still active, asks for a stronger passphrase and
 * posts a DeferredTask to the passphrase input. An acceptance hands the arrays, button and status
 * view on to startExport.
 */
package unnamed;

import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import app.obtavik.secure.BackupActivity;

public final class BackupPassphraseCallback implements BooleanCallback{
	public final BackupActivity activity;
	public final char[]passphrase;
	public final char[]confirmPassphrase;
	public final TextView status;
	public final PassphraseField toggle;
	public final RadioButton option;
	public final Button button;
	
	public BackupPassphraseCallback(BackupActivity activity,char[]passphrase,char[]confirmPassphrase,TextView status,PassphraseField toggle,RadioButton option,Button button){
		this.activity=activity;
		this.passphrase=passphrase;
		this.confirmPassphrase=confirmPassphrase;
		this.status=status;
		this.toggle=toggle;
		this.option=option;
		this.button=button;
	}

		@Override
		public final void onResult(boolean accepted){
			// Both arrays are zeroed before the activity check, so they are cleared even when the
			// screen is no longer active and the UI update is skipped.
			if(!accepted){
				BackupActivity.wipePassphrases(passphrase,confirmPassphrase);
				if(activity.isActive()){
					status.setText("Choose a stronger backup passphrase.");
					toggle.passphraseInput.post(new DeferredTask(activity,toggle,option,0));
				}
				return;
			}
			// This path leaves the arrays untouched and passes them as they are to startExport.
			activity.startExport(passphrase,confirmPassphrase,button,status);
		}
}
