/*
 * One activity shows one of three pages, chosen by the "mode" extra: encrypted export, unprotected
 * readable export, or import. Fields hold the sensitive input views of the current page.
 * releaseViews clears and drops them each time a page is built and when the activity ends, and
 * cancelPendingTask wipes any held secrets. Encrypted export moves to a background thread through
 * startExport. runExport reads the vault under VaultStore.LOCK, wipes both passphrase arrays
 * whatever the outcome, and hands the backup or failure back to the UI thread through
 * BackupResultRunnable.
 */
package app.obtavik.secure;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import unnamed.BackupClickListener;
import unnamed.BackupResultRunnable;
import unnamed.ClickAction;
import unnamed.ClickHandler;
import unnamed.CryptoUtil;
import unnamed.DecryptTask;
import unnamed.BiometricPolicyNames;
import unnamed.PassphraseField;
import unnamed.SecretBag;
import unnamed.SecureEditText;
import unnamed.SecureTask;
import unnamed.SelectionBaseActivity;
import unnamed.UiStyles;
import unnamed.VaultException;
import unnamed.VaultStore;
import unnamed.ViewClickDispatcher;
import unnamed.VisibilityToggleListener;

/**
 * Every field below is reset to null when its page is replaced or the activity ends, so code
 * running later must expect null.
 */
public final class BackupActivity extends SelectionBaseActivity {
    /**
     * Name of the intent extra that onCreate resolves through BiometricPolicyNames.modeFromName.
     */
    public static final String EXTRA_MODE = "mode";
    /**
     * Any resolved mode other than these two export values falls through to the import page.
     */
    public static final int MODE_EXPORT = 1;
    public static final int MODE_DANGEROUS_EXPORT = 3;
    /** No mode: modeFromName never returns 0, and ordinalFromMode rejects it. */
    public static final int MODE_NONE = 0;
    /**
     * Vault passphrase input, used on both export pages.
     */
    public PassphraseField passphraseField;
    /**
     * Separate backup passphrase and its confirmation, shown only on the encrypted export page.
     */
    public PassphraseField newPassphraseField;
    public PassphraseField confirmPassphraseField;
    /**
     * Cleared and nulled by releaseViews like the other input fields.
     */
    public SecureEditText hiddenInput;
    public SecureEditText backupTextField;
    public PassphraseField extraField;
    /**
     * Dismissed by releaseViews only when it is showing.
     */
    public AlertDialog dialog;
    /**
     * Set when startExport launches the worker and cleared in onSelectionReset.
     */
    public boolean exporting;
    /**
     * Secrets held for a pending step, wiped and dropped by cancelPendingTask.
     */
    public SecretBag pendingTask;

    /**
     * The varargs form lets callers wipe the vault and backup passphrases in one call.
     */
    public static void wipePassphrases(char[]... values) {
        for (char[] value : values) CryptoUtil.wipe(value);
    }

    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        int mode;
        // A missing or unrecognised mode throws here, and the activity closes without showing any
        // page.
        try {
            mode = BiometricPolicyNames.modeFromName(getIntent().getStringExtra(EXTRA_MODE));
        } catch (RuntimeException wrongIntent) {
            finish();
            return;
        }
        if (mode == MODE_EXPORT) {
            LinearLayout p = showPage("Export encrypted backup");
            p.addView(UiStyles.createTextView(this, "This creates portable encrypted text containing every command. Verify the vault passphrase, then choose what passphrase will protect the backup.", 14, UiStyles.COLOR_TEXT_MUTED), UiStyles.matchWidthLayoutParams());
            UiStyles.addSpacer(p, 8);
            p.addView(UiStyles.createTextView(this, "The backup passphrase directly encrypts this portable backup. Anyone who obtains the backup can attempt to guess it offline. There is no recovery if you forget it.\n\nUse a unique passphrase of 12 or more characters that includes uppercase and lowercase letters, a number, and a symbol. Weaker passphrases are allowed, but provide less protection.", 14, UiStyles.COLOR_TEXT_MUTED), UiStyles.matchWidthLayoutParams());
            UiStyles.addSpacer(p, 12);
            passphraseField = createInputField("Vault passphrase");
            p.addView(passphraseField, UiStyles.matchWidthLayoutParams());
            UiStyles.addSpacer(p, 8);
            RadioGroup group = new RadioGroup(this); group.setOrientation(LinearLayout.VERTICAL);
            // Each radio button needs a view id for RadioGroup to track the checked one.
            // Obscured-touch filtering ignores taps made while another window covers the button,
            // and save is disabled so the choice is not restored from saved state.
            RadioButton choose = new RadioButton(this); choose.setId(View.generateViewId());
            choose.setText("Use a different backup passphrase (recommended)"); choose.setTextColor(UiStyles.COLOR_TEXT); choose.setFilterTouchesWhenObscured(true); choose.setSaveEnabled(false);
            RadioButton same = new RadioButton(this); same.setId(View.generateViewId());
            same.setText("Use the vault passphrase"); same.setTextColor(UiStyles.COLOR_TEXT); same.setFilterTouchesWhenObscured(true); same.setSaveEnabled(false);
            group.addView(choose, UiStyles.matchWidthLayoutParams()); group.addView(same, UiStyles.matchWidthLayoutParams());
            // The separate-passphrase option starts checked.
            choose.setChecked(true); p.addView(group, UiStyles.matchWidthLayoutParams()); UiStyles.addSpacer(p, 8);
            newPassphraseField = createInputField("New backup passphrase");
            confirmPassphraseField = createInputField("Confirm backup passphrase");
            p.addView(newPassphraseField, UiStyles.matchWidthLayoutParams());
            p.addView(confirmPassphraseField, UiStyles.matchWidthLayoutParams());
            // Changing the checked option shows or hides the new and confirm fields through
            // VisibilityToggleListener.
            group.setOnCheckedChangeListener(new VisibilityToggleListener(choose, newPassphraseField, confirmPassphraseField));
            TextView error = UiStyles.createTextView(this, "", 13, UiStyles.COLOR_ERROR); p.addView(error, UiStyles.matchWidthLayoutParams());
            Button create = UiStyles.createButton(this, "Create encrypted backup");
            // The handler gets the "choose" button so it can tell which option is checked, plus
            // the error view and the button itself for status updates.
            create.setOnClickListener(new ClickHandler(this, passphraseField, choose, newPassphraseField, confirmPassphraseField, error, create));
            p.addView(create, UiStyles.matchWidthLayoutParams()); addCloseButton(p);
        } else if (mode == MODE_DANGEROUS_EXPORT) {
            LinearLayout p = showPage("Export unprotected readable backup");
            TextView warning = UiStyles.createTextView(this, "DANGER: This creates readable JSON containing every command and password. It is not encrypted or authenticated. Anyone who sees the screen or clipboard can read or change it. Clear the clipboard when finished.", 14, UiStyles.COLOR_ERROR); warning.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            p.addView(warning, UiStyles.matchWidthLayoutParams()); UiStyles.addSpacer(p, 12);
            passphraseField = createInputField("Vault passphrase"); p.addView(passphraseField, UiStyles.matchWidthLayoutParams());
            TextView error = UiStyles.createTextView(this, "", 13, UiStyles.COLOR_ERROR); p.addView(error, UiStyles.matchWidthLayoutParams());
            Button approve = UiStyles.createButton(this, "I understand — create readable backup");
            approve.setOnClickListener(new BackupClickListener(this, passphraseField, error, approve));
            p.addView(approve, UiStyles.matchWidthLayoutParams()); addCloseButton(p);
        } else {
            LinearLayout p = showPage("Import backup");
            p.addView(UiStyles.createTextView(this, "Paste an encrypted backup or an unprotected readable JSON backup. Valid entries are appended; existing entries are never replaced or removed.", 14, UiStyles.COLOR_TEXT_MUTED), UiStyles.matchWidthLayoutParams()); UiStyles.addSpacer(p, 10);
            backupTextField = new SecureEditText(this);
            backupTextField.setTextColor(UiStyles.COLOR_TEXT); backupTextField.setHintTextColor(UiStyles.COLOR_TEXT_MUTED); backupTextField.setGravity(Gravity.TOP | Gravity.START);
            backupTextField.setSingleLine(false); backupTextField.setHorizontallyScrolling(false); backupTextField.setSaveEnabled(false);
            // Suggestions and personalized learning are turned off so the keyboard does not keep
            // pasted backup text.
            backupTextField.setTextIsSelectable(true); backupTextField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            backupTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            // Caps pasted text at 12582912 characters, which is 12 × 1024 × 1024.
            UiStyles.setHintText(backupTextField, "Paste backup text"); backupTextField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12582912)});
            p.addView(backupTextField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiStyles.dp(this, 280)));
            TextView error = UiStyles.createTextView(this, "", 13, UiStyles.COLOR_ERROR); p.addView(error, UiStyles.matchWidthLayoutParams());
            // ClickAction with code 1 starts the review of the pasted text.
            Button review = UiStyles.createButton(this, "Review backup"); review.setOnClickListener(new ClickAction(this, review, error, 1));
            p.addView(review, UiStyles.matchWidthLayoutParams()); addCloseButton(p);
        }
    }

    /**
     * Finishes the activity and drops the export flag, pending secrets and sensitive views.
     */
    @Override public final void onSelectionReset() {
        finish();
        exporting = false;
        cancelPendingTask(); releaseViews();
    }

    /**
     * Sensitive state is cleared before the superclass teardown runs.
     */
    @Override public final void onDestroy() {
        cancelPendingTask(); releaseViews(); super.onDestroy();
    }

    public final void cancelPendingTask() {
        // The field is nulled before wiping, so a second call finds null and does nothing.
        SecretBag state = pendingTask; pendingTask = null; if (state != null) state.wipeAll();
    }

    /**
     * Each sensitive field's text is cleared before its reference is dropped, so replacing a page
     * never leaves old input in a detached view.
     */
    public final void releaseViews() {
        if (passphraseField != null) UiStyles.clearSensitiveText(passphraseField.passphraseInput);
        passphraseField = null; if (newPassphraseField != null) UiStyles.clearSensitiveText(newPassphraseField.passphraseInput); newPassphraseField = null;
        if (confirmPassphraseField != null) UiStyles.clearSensitiveText(confirmPassphraseField.passphraseInput); confirmPassphraseField = null;
        if (hiddenInput != null) UiStyles.clearSensitiveText(hiddenInput); hiddenInput = null;
        if (backupTextField != null) UiStyles.clearSensitiveText(backupTextField); backupTextField = null;
        if (extraField != null) UiStyles.clearSensitiveText(extraField.passphraseInput); extraField = null;
        if (dialog != null && dialog.isShowing()) dialog.dismiss(); dialog = null;
    }

    public final PassphraseField createInputField(String hint) {
        PassphraseField field = new PassphraseField(this, hint);
        // Keep the keyboard from learning or extracting the passphrase.
        field.passphraseInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        return field;
    }

    public final void startExport(char[] passphrase, char[] newPassphrase, Button create, TextView error) {
        // The caller hands over ownership of both arrays. If the activity is going away, they are
        // wiped here instead of being passed to a worker.
        if (isFinishing() || isDestroyed()) { wipePassphrases(passphrase, newPassphrase); return; }
        // Disabling the button stops a second export from starting while this one runs.
        exporting = true; create.setEnabled(false); error.setText("Creating encrypted backup…");
        // Runs SecureTask with code 0 on a named background thread so the vault work stays off the
        // UI thread.
        new Thread(new SecureTask(this, passphrase, newPassphrase, create, error, 0),
                "vault-backup-export").start();
    }

    public final LinearLayout showPage(String title) {
        // Clears the previous page's sensitive inputs before its views are replaced.
        releaseViews();
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = UiStyles.createFormLayout(this);
        scroll.addView(page);
        page.addView(UiStyles.createTitleView(this, title), UiStyles.matchWidthLayoutParams());
        // The form sits inside a ScrollView so long pages stay reachable. Callers add their
        // controls to the returned form.
        setContentView(scroll);
        return page;
    }

    public final void addCloseButton(LinearLayout page) {
        UiStyles.addSpacer(page, 8);
        View close = UiStyles.createButton(this, "Close");
        // ViewClickDispatcher with code 1 handles the close action.
        close.setOnClickListener(new ViewClickDispatcher(this, 1));
        page.addView(close, UiStyles.matchWidthLayoutParams());
    }

    /**
     * Runs off the UI thread. Exactly one of backup and failure is set when the result is posted,
     * and both passphrases are wiped in the finally block whether the export succeeds or fails.
     */
    public final void runExport(char[] passphrase, char[] newPassphrase, boolean separatePassphrase,
                                Button create, TextView error) {
        char[] backup = null;
        VaultException failure = null;
        try {
            VaultStore store = new VaultStore(this);
            DecryptTask task = new DecryptTask(passphrase, separatePassphrase, newPassphrase);
            Object result;
            // Reading the vault and applying the task both happen under VaultStore.LOCK, so they
            // work on one consistent vault relative to other holders of the lock.
            synchronized (VaultStore.LOCK) {
                result = task.unlockKey(store.readVault());
            }
            // The unlocked task's result is the backup text as a char array.
            backup = (char[]) result;
        } catch (VaultException e) {
            failure = e;
        } finally {
            wipePassphrases(passphrase, newPassphrase);
        }
        // Results are handed to BackupResultRunnable on the UI thread, since views may be touched
        // only there.
        runOnUiThread(new BackupResultRunnable(this, backup, failure, create, error, separatePassphrase));
    }
}
