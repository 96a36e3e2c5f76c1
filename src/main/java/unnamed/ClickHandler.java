/*
 * Click listener with two behaviours, chosen by the constructor that built it. In the export case
 * it reads the vault passphrase and, if encryption is chosen, a backup passphrase pair, which must
 * match. It clears the fields, then either asks to confirm a weak passphrase or starts the export.
 * In the unlock case it reads the passphrase, disables the positive button and hands the work to
 * DecryptRunnable on a new thread. The loosely typed fields are shared by both cases, so each
 * branch casts them back to what its constructor stored.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.obtavik.secure.BackupActivity;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ClickHandler implements View.OnClickListener {
	/**
	 * The backup constructor sets 0 and the unlock constructor sets 1. onClick treats any value
	 * other than 0 as the unlock case.
	 */
	public final int mode;
	public final KeyEvent.Callback target;
	public final Object data;
	public final Object choice;
	public final KeyEvent.Callback dialog;
	public final KeyEvent.Callback input;
	public final TextView statusView;
	public final Object action;

	public ClickHandler(SelectionBaseActivity vault, AuthSession session, AlertDialog dialog,
			EditText passwordInput, TextView status, AtomicBoolean deleting, byte[] vaultKey) {
		this.mode = 1;
		this.target = passwordInput;
		this.statusView = status;
		this.data = vaultKey;
		this.dialog = dialog;
		this.input = vault;
		this.choice = session;
		this.action = deleting;
	}

	@Override
	public final void onClick(View source) {
		switch(mode) {
			case 0: {
				BackupActivity activity = (BackupActivity) target;
				EditText oldPassphrase = ((PassphraseField) data).passphraseInput;
				RadioButton encryptBackup = (RadioButton) choice;
				PassphraseField backupField = (PassphraseField) dialog;
				EditText backupPassphrase = backupField.passphraseInput;
				EditText confirmPassphrase = ((PassphraseField) input).passphraseInput;
				Button export = (Button) action;
				// A click while an export is running is ignored before any field is read.
				if (activity.exporting)
					return;
				char[] oldPassword = UiStyles.getSensitiveChars(oldPassphrase), password, confirm;
				if (encryptBackup.isChecked()) {
					password = UiStyles.getSensitiveChars(backupPassphrase);
					confirm = UiStyles.getSensitiveChars(confirmPassphrase);
					// An empty backup passphrase is refused even when the confirm field is empty
					// too.
					boolean matches = password.length != 0 && Arrays.equals(password, confirm);
					if (!matches) {
						BackupActivity.wipePassphrases(oldPassword, password, confirm);
						statusView.setText("Use matching, non-empty backup passphrases.");
						return;
					}
				} else {
					// Without encryption the backup password is a separate copy of the vault
					// passphrase, so each array can be wiped on its own.
					password = Arrays.copyOf(oldPassword, oldPassword.length);
					confirm = null;
				}
				// confirm is needed only for the match check, so it is wiped here. It is null in
				// the unencrypted case.
				CryptoUtil.wipe(confirm);
				UiStyles.clearSensitiveText(oldPassphrase);
				UiStyles.clearSensitiveText(backupPassphrase);
				UiStyles.clearSensitiveText(confirmPassphrase);
				// An empty vault passphrase is reported as incorrect without being checked against
				// the vault.
				if (oldPassword.length == 0) {
					BackupActivity.wipePassphrases(oldPassword, password);
					statusView.setText("Vault passphrase is incorrect.");
				} else if (VaultBiometrics.isWeakPassphrase(password))
					VaultBiometrics.confirmWeakPassphrase(activity, 2,
							new BackupPassphraseCallback(activity, oldPassword, password, statusView,
									backupField, encryptBackup, export));
				else activity.startExport(oldPassword, password, export, statusView);
				break;
			}
			default: {
				EditText passwordInput = (EditText) target;
				byte[] vaultKey = (byte[]) data;
				AlertDialog unlockDialog = (AlertDialog) dialog;
				SelectionBaseActivity vault = (SelectionBaseActivity) input;
				AuthSession session = (AuthSession) choice;
				AtomicBoolean deleting = (AtomicBoolean) action;
				TextView unlockStatusView = statusView;
				char[] password = UiStyles.getSensitiveChars(passwordInput);
				UiStyles.clearSensitiveText(passwordInput);
				// Empty input is rejected here, and no worker thread is started.
				if (password.length == 0) {
					Arrays.fill(password, '\0');
					unlockStatusView.setText("Passphrase is incorrect.");
					return;
				}
				// DecryptRunnable gets a clone as well as the original array, so it holds a copy
				// that later changes to vaultKey do not affect.
				byte[] expectedVaultKey = vaultKey.clone();
				// The positive button is disabled before the thread starts, so a second click
				// cannot launch another attempt.
				unlockDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				unlockStatusView.setText("Unlocking\u2026");
				new Thread(new DecryptRunnable(vault, expectedVaultKey, password, session,
						deleting, unlockStatusView, unlockDialog, vaultKey), "vault-kdf").start();
			}
		}
	}

	public ClickHandler(BackupActivity source, PassphraseField oldPassphrase,
			RadioButton encryptBackup, PassphraseField backupPassphrase,
			PassphraseField confirm, TextView status, Button export) {
		this.mode = 0;
		this.target = source;
		this.data = oldPassphrase;
		this.choice = encryptBackup;
		this.dialog = backupPassphrase;
		this.input = confirm;
		this.statusView = status;
		this.action = export;
	}
}
