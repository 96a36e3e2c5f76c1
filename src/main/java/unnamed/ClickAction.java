/*
 * One click listener that switches on mode to act for a backup screen or the main screen, casting
 * input and output per mode. Mode 0 copies backup text to the clipboard and reports in a status
 * view. Mode 1 imports a pasted backup: plain text is parsed on a background thread, while text
 * carrying the encrypted prefix first brings up a passphrase dialog. Mode 2 copies one named
 * field, and any other mode copies a three-line block built from a package and a command entry. A
 * host or argument of the wrong type for the mode fails with ClassCastException on click.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.obtavik.secure.BackupActivity;
import app.obtavik.secure.MainActivity;

public final class ClickAction implements View.OnClickListener {
    public final int mode;
    public final SelectionBaseActivity host;
    public final Object input;
    public final Object output;

    public ClickAction(SelectionBaseActivity host, Object input, Object output, int mode) {
        this.mode = mode;
        this.host = host;
        this.input = input;
        this.output = output;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                Context context = (BackupActivity) host;
                EditText text = (SecureEditText) input;
                TextView status = (TextView) output;
                try {
                    ClipboardManager clipboardManager = context.getSystemService(ClipboardManager.class);
                    // A missing clipboard service is turned into a RuntimeException, so it lands
                    // in the same catch and error text as a failed setPrimaryClip.
                    if (clipboardManager == null) throw new IllegalStateException("Clipboard unavailable");
                    clipboardManager.setPrimaryClip(VaultBiometrics.newSensitiveClip("Termux Vault backup", text.getText()));
                    status.setTextColor(UiStyles.COLOR_ACCENT);
                    status.setText("Copied. Clear the clipboard after storing the backup.");
                } catch (RuntimeException e) {
                    status.setTextColor(UiStyles.COLOR_ERROR);
                    status.setText("Android could not copy this backup. It may be too large for a single clipboard item.");
                }
                break;
            }
            case 1: {
                BackupActivity activity = (BackupActivity) host;
                Button button = (Button) input;
                TextView status = (TextView) output;
                // While exporting is set, clicks are ignored; ImportCompleteRunnable is where the
                // flag is set back to false.
                if (!activity.exporting) {
                    activity.cancelPendingTask();
                    if (activity.backupTextField == null || activity.backupTextField.length() == 0) {
                        status.setText("Paste a backup first.");
                    } else {
                        CharSequence text = activity.backupTextField.getText();
                        // An encrypted backup starts with this prefix, after any leading whitespace.
                        String prefix = "OBTAVIK-ENCRYPTED-BACKUP-V1:";
                        boolean encrypted = false;
                        if (text != null && text.length() != 0) {
                            int start = 0;
                            // Leading whitespace is skipped so pasted text still counts as
                            // encrypted. For example, "  \nOBTAVIK-…" gives start = 3.
                            while (start < text.length() && VaultBackupCodec.isJsonWhitespace(text.charAt(start))) {
                                start++;
                            }
                            // If fewer characters than the prefix remain after start, the text
                            // counts as plain without comparing; a single mismatch in the loop
                            // also falls back to plain text.
                            if (text.length() - start >= prefix.length()) {
                                encrypted = true;
                                for (int offset = 0; offset < prefix.length(); offset++) {
                                    if (text.charAt(start + offset) != prefix.charAt(offset)) {
                                        encrypted = false;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!encrypted) {
                            // The text is copied out and the field cleared before the thread
                            // starts, so the field no longer shows the backup while it is parsed.
                            char[] chars = UiStyles.getSensitiveChars(activity.backupTextField);
                            UiStyles.clearSensitiveText(activity.backupTextField);
                            activity.exporting = true;
                            button.setEnabled(false);
                            status.setText("Validating backup…");
                            new Thread(new BackupTask(activity, chars, false, null, button, null, null, status), "vault-backup-parse").start();
                        } else {
                            // If a passphrase dialog is already showing, the click does nothing,
                            // before the button is disabled or the status cleared.
                            if (activity.dialog != null && activity.dialog.isShowing()) return;
                            button.setEnabled(false);
                            status.setText("");
                            LinearLayout layout = UiStyles.createFormLayout(activity);
                            layout.setPadding(UiStyles.dp(activity, 20), UiStyles.dp(activity, 8), UiStyles.dp(activity, 20), 0);
                            layout.addView(UiStyles.createTextView(activity, "This backup is encrypted. Enter the passphrase that was used when it was created.", 14, UiStyles.COLOR_TEXT_MUTED), UiStyles.matchWidthLayoutParams());
                            UiStyles.addSpacer(layout, 8);
                            PassphraseField passphrase = activity.createInputField("Backup passphrase");
                            // Stored on the activity as extraField, so the passphrase field can be
                            // reached through the activity while the dialog is up.
                            activity.extraField = passphrase;
                            layout.addView(passphrase, UiStyles.matchWidthLayoutParams());
                            TextView error = UiStyles.createTextView(activity, "", 13, UiStyles.COLOR_ERROR);
                            layout.addView(error, UiStyles.matchWidthLayoutParams());
                            // Decrypt gets a null listener here; PassphraseDialogShowListener,
                            // which receives the dialog, the field, the button and both text
                            // views, runs when the dialog shows.
                            AlertDialog dialog = UiStyles.createSecureDialog(new AlertDialog.Builder(activity)
                                    .setTitle("Encrypted backup").setView(layout)
                                    .setPositiveButton("Decrypt", null).setNegativeButton("Cancel", null));
                            activity.dialog = dialog;
                            dialog.setOnShowListener(new PassphraseDialogShowListener(passphrase, dialog, button, error, status, activity));
                            // Registered on the same dialog, so any dismissal reaches
                            // BackupDismissListener along with the field and the disabled button.
                            dialog.setOnDismissListener(new BackupDismissListener(activity, passphrase, dialog, button));
                            dialog.show();
                        }
                    }
                }
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) host;
                String field = (String) input;
                String data = (String) output;
                // The clipboard label is the fixed prefix plus the field name, and the
                // confirmation reads as the field name plus " copied".
                activity.copyToClipboard("Termux Vault Tasker ".concat(field), data, field.concat(" copied"));
                break;
            }
            default: {
                MainActivity activity = (MainActivity) host;
                String pkg = (String) input;
                CommandEntry entry = (CommandEntry) output;
                String id = entry.id;
                // The copied text has three lines: an action string derived from the package, the
                // package itself, and an extra of the form entry_id:<id>. For id 7, the last line
                // reads "Extra: entry_id:7".
                String action = VaultBiometrics.runEntryAction(pkg);
                String entryId = "entry_id:" + id;
                activity.copyToClipboard("Termux Vault Tasker fields", "Action: " + action + "\nPackage: " + pkg + "\nExtra: " + entryId, "All Tasker fields copied");
            }
        }
    }
}
