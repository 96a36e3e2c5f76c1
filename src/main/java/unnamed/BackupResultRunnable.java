/*
 * Shows the result of creating a backup on its activity. It either reports a failure or opens a
 * page with the backup text in a read-only field, plus copy and close buttons. On the early exits
 * the char array goes to CryptoUtil.wipe. Otherwise it is filled with zeros once it has been
 * handed to the field.
 */
package unnamed;

import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.obtavik.secure.BackupActivity;

import java.util.Arrays;

public final class BackupResultRunnable implements Runnable {
    public final BackupActivity activity;
    /**
     * Non-null when the backup failed; the text is not shown in that case.
     */
    public final VaultException error;
    public final char[] backupText;
    /**
     * Picks the page title, the warning wording and the warning colour.
     */
    public final boolean encrypted;
    public final Button button;
    public final TextView statusView;

    public BackupResultRunnable(BackupActivity activity, char[] backupText, VaultException error,
                         Button button, TextView statusView, boolean encrypted) {
        this.activity = activity;
        this.backupText = backupText;
        this.error = error;
        this.button = button;
        this.statusView = statusView;
        this.encrypted = encrypted;
    }

    @Override
    public final void run() {
        // Cleared first on every path, so another backup can start even when this result is
        // dropped or is an error.
        activity.exporting = false;
        // A finishing or destroyed activity can no longer show the page, so the text is wiped and
        // nothing is displayed.
        if (activity.isFinishing() || activity.isDestroyed()) {
            CryptoUtil.wipe(backupText);
            return;
        }
        if (error != null) {
            CryptoUtil.wipe(backupText);
            // Re-enabling the button lets the user try again after an error.
            button.setEnabled(true);
            // Error code 2 is reported as a wrong vault passphrase; any other code gets the
            // generic failure message.
            statusView.setText(error.code == 2
                    ? "Vault passphrase is incorrect." : "The backup could not be created.");
            return;
        }

        String title = encrypted ? "Encrypted backup"
                : "Unprotected readable backup";
        LinearLayout page = activity.showPage(title);
        // Encrypted backups get a muted note, and unprotected readable ones get the warning in the
        // error colour.
        TextView warning = UiStyles.createTextView(activity, encrypted
                ? "Copy this text and store it safely. The backup passphrase is not stored "
                        + "or recoverable by Termux Vault."
                : "This JSON exposes every command in readable form. It has no encryption "
                        + "or authenticity protection. Clear the clipboard when finished.",
                14, encrypted ? UiStyles.COLOR_TEXT_MUTED : UiStyles.COLOR_ERROR);
        page.addView(warning, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(page, 10);

        // The output field is read-only to the user, with no focus, cursor, text selection or long
        // press. Its state is also left out of saved instance state because setSaveEnabled is
        // false.
        SecureEditText output = new SecureEditText(activity, 0);
        VaultBiometrics.hardenSensitiveField(output);
        output.setSaveEnabled(false);
        output.setTextIsSelectable(false);
        output.setLongClickable(false);
        output.setFocusable(false);
        output.setCursorVisible(false);
        output.setTextColor(UiStyles.COLOR_TEXT);
        output.setHintTextColor(UiStyles.COLOR_TEXT_MUTED);
        output.setGravity(Gravity.TOP | Gravity.START);
        output.setSingleLine(false);
        output.setHorizontallyScrolling(false);
        // Multi-line text without suggestions, and the IME flags ask the keyboard not to use a
        // full-screen extract view or learn from the text.
        output.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        output.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        activity.hiddenInput = output;
        // If setText throws, the array is wiped before the error propagates, so it does not keep
        // the text on that path.
        try {
            output.setText(backupText, 0, backupText.length);
        } catch (Throwable e) {
            CryptoUtil.wipe(backupText);
            throw e;
        }
        Arrays.fill(backupText, '\0');
        page.addView(output, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                UiStyles.dp(activity, 320)));
        UiStyles.addSpacer(page, 8);
        // Starts empty and is passed to the copy listener along with the output field.
        TextView copyStatus = UiStyles.createTextView(activity, "", 13,
                UiStyles.COLOR_ACCENT);
        page.addView(copyStatus, UiStyles.matchWidthLayoutParams());

        View copy = UiStyles.createButton(activity, "Copy backup text");
        copy.setOnClickListener(new ClickAction(activity, output, copyStatus, 0));
        page.addView(copy, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(page, 8);
        View close = UiStyles.createButton(activity, "Close");
        // The close listener also receives the output field.
        close.setOnClickListener(new AboutBackupClickListener(activity, output, 2));
        page.addView(close, UiStyles.matchWidthLayoutParams());
    }
}
