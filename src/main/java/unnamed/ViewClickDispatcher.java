/*
 * Dispatches view clicks by action code. Codes 0 and 1 close the About and Backup screens, 2 saves
 * an entry from the edit form, and 3 toggles passphrase visibility. Any other code validates and
 * submits the setup passphrases. target must be the type that its action casts it to.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

import app.obtavik.secure.AboutActivity;
import app.obtavik.secure.BackupActivity;
import app.obtavik.secure.CommandWidgetProvider;
import app.obtavik.secure.EntryActivity;
import app.obtavik.secure.SetupActivity;

import java.util.Arrays;

public final class ViewClickDispatcher implements View.OnClickListener{
	public final int action;
	public final KeyEvent.Callback target;
	
	public ViewClickDispatcher(KeyEvent.Callback target,int action){
		this.action=action;
		this.target=target;
	}

	@Override
	public final void onClick(View view){
		switch(action){
			case 0:{
				AboutActivity activity=(AboutActivity)target;
				activity.finish();
				break;
			}
			case 1:{
				BackupActivity activity=(BackupActivity)target;
				activity.finish();
				break;
			}
			case 2:{
				EntryActivity activity=(EntryActivity)target;
				// The title is trimmed before the 1-to-80 check, so a whitespace-only title is
				// rejected before any secret text is read.
				String title=activity.titleField.getText().toString().trim();if(title.isEmpty()||title.length()>80){UiStyles.showMessageDialog(activity,"Use a title of 1 to 80 characters.");return;}
				final char[]command=UiStyles.getSensitiveChars(activity.commandField);
				// Categories are the IconMap.ICONS keys in iteration order, and the spinner
				// position indexes that array. With 5 keys, position 7 picks index 4 and position
				// -1 (no selection) picks 0.
				final String[]categories=IconMap.ICONS.keySet().toArray(new String[0]);
				// Clamp the spinner position to the available categories
				final String category=categories[Math.max(0,Math.min(activity.categorySpinner.getSelectedItemPosition(),categories.length-1))];
				final boolean pauseAfterRun=activity.pauseAfterRunBox.isChecked();
				final boolean notifyWhenFinished=activity.notifyWhenFinishedBox.isChecked();
				final boolean hideOutput=activity.hideOutputBox.isChecked();
				// The local command copy is zeroed in finally, whether saving succeeds or fails.
				try{
					// One-element array so that EntrySaver can return the saved entry's id;
					// entryId is updated only after modifyVault succeeds.
					final String[]saved={activity.entryId};
					new VaultStore(activity).modifyVault(activity.vaultDigest,new EntrySaver(
						activity,
						saved,
						title,
						category,
						command,
						pauseAfterRun,
						notifyWhenFinished,
						hideOutput));
					activity.entryId=saved[0];
					CommandWidgetProvider.updateAllWidgets(activity);
					// On success the vault key, the digest and the command field are cleared
					// before finishing; on VaultException they are left in place and the screen
					// stays open.
					CryptoUtil.wipe(activity.vaultKey);
					activity.vaultKey=null;
					CryptoUtil.wipe(activity.vaultDigest);
					activity.vaultDigest=null;
					SecureEditText commandField=activity.commandField;
					if(commandField!=null)UiStyles.clearSensitiveText(commandField);
					activity.finish();
				}catch(VaultException exception){UiStyles.showMessageDialog(activity,exception.getMessage());}
				finally{Arrays.fill(command,'\0');}
				break;
			}
			case 3:{
				PassphraseField field=(PassphraseField)target;
				// Flips visibility based on the field's current visible flag.
				field.setPasswordVisible(!field.visible);
				break;
			}
			default:{
				// Both inputs are read and then cleared before validation. If the passphrase is
				// empty or the two differ, both copies are zeroed and an error is shown. Once they
				// match, only the confirm copy is zeroed. A weak passphrase goes through a
				// confirmation dialog with a CryptoWorker (action 2) that holds the first array;
				// otherwise startSetup receives it directly.
				SetupActivity activity=(SetupActivity)target;char[]first=UiStyles.getSensitiveChars(activity.passphraseInput),second=UiStyles.getSensitiveChars(activity.confirmInput);UiStyles.clearSensitiveText(activity.passphraseInput);UiStyles.clearSensitiveText(activity.confirmInput);if(first.length==0||!Arrays.equals(first,second)){Arrays.fill(first,'\0');Arrays.fill(second,'\0');activity.statusView.setTextColor(UiStyles.COLOR_ERROR);activity.statusView.setText("Use matching, non-empty passphrases.");return;}Arrays.fill(second,'\0');if(VaultBiometrics.isWeakPassphrase(first))VaultBiometrics.confirmWeakPassphrase(activity,1,new CryptoWorker(activity,first,2));else activity.startSetup(first);
			}
		}
	}
}
