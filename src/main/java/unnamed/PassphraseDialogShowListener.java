/*
 * Attaches a ButtonClickListener to a passphrase dialog's positive button once the dialog is
 * shown, which replaces the default handling that would close the dialog on click. Mode 0 serves
 * the BackupActivity passphrase dialog. Mode 1 serves the three-field passphrase dialog in
 * SettingsActivity. The fields are shared between the modes and cast back for each one.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.obtavik.secure.BackupActivity;
import app.obtavik.secure.SettingsActivity;

public final class PassphraseDialogShowListener implements DialogInterface.OnShowListener{
	public final int mode;
	public final SelectionBaseActivity host;
	public final AlertDialog dialog;
	public final View inputForm;
	public final TextView textField;
	public final TextView actionButton;
	public final TextView statusText;

	public PassphraseDialogShowListener(PassphraseField passphrase, AlertDialog dialog, Button export, TextView status, TextView backupStatus,
						   BackupActivity activity) {
		this.mode=0;
		this.host=activity;
		this.dialog=dialog;
		this.inputForm=passphrase;
		this.statusText=status;
		this.actionButton=export;
		this.textField=backupStatus;
	}

	@Override
	public final void onShow(DialogInterface dialog) {
		switch(mode) {
			case 0: {
				BackupActivity activity = (BackupActivity) host;
				PassphraseField passphrase = (PassphraseField) inputForm;
				Button preparedExport = (Button) actionButton;
				// getButton returns the button only after the dialog is shown, which is why the
				// wiring happens in onShow rather than in a constructor.
				this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
						new ButtonClickListener(passphrase, this.dialog, preparedExport, statusText,
								textField, activity));
				break;
			}
			default: {
				SettingsActivity settings = (SettingsActivity) host;
				EditText currentInput = (EditText) inputForm;
				// In mode 1, textField and actionButton hold the new and confirm EditTexts, not a
				// label and a button.
				EditText newInput = (EditText) textField;
				EditText confirmInput = (EditText) actionButton;
				this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ButtonClickListener(this.dialog, currentInput,
						newInput, confirmInput, statusText, settings));
				break;
			}
		}
	}

	public PassphraseDialogShowListener(AlertDialog dialog, EditText oldPasswordInput, EditText passwordInput,
			EditText confirm, TextView status, SettingsActivity settings) {
		this.mode=1;
		this.host=settings;
		this.dialog=dialog;
		this.inputForm=oldPasswordInput;
		this.textField=passwordInput;
		this.actionButton=confirm;
		this.statusText=status;
	}
}
