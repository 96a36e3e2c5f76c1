/*
 * Lets the user create or edit a protected Termux command behind an authentication step. onCreate
 * shows a placeholder asking for authentication and starts VaultBiometrics.runBiometricUnlock,
 * choosing the unlock request by whether an entry_id extra was given. buildEditorForm then
 * replaces the placeholder with a scrollable form filled from a CommandEntry and a char array
 * holding the command. The vault key, the digest and the command text are kept only while the
 * screen lives: onSelectionReset and onDestroy both overwrite them and drop the references.
 */
package app.obtavik.secure;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import org.androidlabs.obtavik.R;

import unnamed.BiometricKeySource;
import unnamed.CommandDescriber;
import unnamed.CommandEntry;
import unnamed.CryptoUtil;
import unnamed.IconMap;
import unnamed.SecureEditText;
import unnamed.SelectionBaseActivity;
import unnamed.UiStyles;
import unnamed.VaultBiometrics;
import unnamed.VaultStore;
import unnamed.ViewClickDispatcher;

public final class EntryActivity extends SelectionBaseActivity {
    /**
     * Taken from the entry_id extra; null means a new command, which makes onCreate pass a
     * BiometricKeySource instead of a CommandDescriber to the unlock.
     */
    public String entryId;
    /**
     * Wiped with CryptoUtil.wipe and set to null in both onSelectionReset and onDestroy, together
     * with vaultDigest, so neither array may be read after either method runs.
     */
    public byte[] vaultKey;
    public byte[] vaultDigest;

    // UI.

    public EditText titleField;

    /**
     * Holds the command text, which is cleared through UiStyles.clearSensitiveText on reset and on
     * destroy rather than being left to the normal view lifecycle.
     */
    public SecureEditText commandField;
    public Spinner categorySpinner;
    public CheckBox pauseAfterRunBox;
    public CheckBox hideOutputBox;
    public CheckBox notifyWhenFinishedBox;

    // Authenticate.
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entryId = getIntent().getStringExtra("entry_id");
        LinearLayout loading = UiStyles.createFormLayout(this);
        loading.setGravity(Gravity.CENTER);
        loading.addView(
                UiStyles.createTextView(this, "Authentication required", 18, UiStyles.COLOR_TEXT_MUTED));
        // This placeholder stays on screen until buildEditorForm calls setContentView with the
        // real form.
        setContentView(loading);
        // Creating a command and editing an existing one use different unlock requests.
        VaultBiometrics.runBiometricUnlock(
                this,
                entryId == null
                        ? new BiometricKeySource(1)
                        : new CommandDescriber(1, entryId),
                new VaultStore(this, 5));
    }

    /**
     * Builds the whole editor and makes it the content view. A null entry gives a blank form
     * titled New command with every checkbox off; otherwise the title, category and three options
     * start from the entry. The command comes from initialCommand, which is handed to the field as
     * a char array with no String built here.
     */
    public final void buildEditorForm(CommandEntry entry, char[] initialCommand) {
        ScrollView scrollView = new ScrollView(this);
        LinearLayout form = UiStyles.createFormLayout(this);
        scrollView.addView(form);

        String title = entry == null ? "New command" : "Edit command";
        form.addView(
                UiStyles.createTitleView(this, title), UiStyles.matchWidthLayoutParams());
        titleField = UiStyles.createInputField(this, "Title", false);
        if (entry != null) {
            titleField.setText(entry.title);
        }
        // With saved state off, the framework does not restore the title into a recreated
        // instance, for example after a rotation, so the field is filled only from entry.
        titleField.setSaveEnabled(false);
        form.addView(titleField, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(form, 8);

        categorySpinner = new Spinner(this);
        String[] labels =
                new String[] {"Terminal  >_", "Key  ◆", "Server  ▣", "Cloud  ☁", "Sync  ↻", "Lightning  ϟ"};
        ArrayAdapter<String> categoryAdapter =
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_dropdown_item,
                        labels);
        categorySpinner.setAdapter(categoryAdapter);
        if (entry != null) {
            // Spinner positions are matched to positions in the IconMap.ICONS key order, so the
            // labels above must be listed in that same order. If no key equals entry.icon,
            // including when the icon is null, the spinner stays at position 0, Terminal.
            String[] keys = IconMap.ICONS.keySet().toArray(new String[0]);
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals(entry.icon)) {
                    categorySpinner.setSelection(i);
                }
            }
        }
        form.addView(categorySpinner, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(form, 10);

        commandField = new SecureEditText(this);
        UiStyles.setHintText(commandField, "Termux command");
        commandField.setHintTextColor(UiStyles.COLOR_TEXT_MUTED);
        commandField.setTextColor(UiStyles.COLOR_TEXT);
        commandField.setTypeface(Typeface.MONOSPACE);
        commandField.setGravity(Gravity.TOP | Gravity.START);
        commandField.setMinLines(12);
        commandField.setSingleLine(false);
        // The visible-password variation plus NO_SUGGESTIONS asks the keyboard to show the text
        // without offering or storing suggestions. The IME flags on the next line also ask it not
        // to learn from the input and not to switch to a fullscreen extract editor.
        commandField.setInputType(
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        commandField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        if (initialCommand != null) {
            // A null initialCommand leaves the field empty, showing only its hint.
            commandField.setText(initialCommand, 0, initialCommand.length);
        }
        form.addView(
                commandField,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        UiStyles.dp(this, 280)));
        UiStyles.addSpacer(form, 8);

        pauseAfterRunBox = new CheckBox(this);
        pauseAfterRunBox.setText(R.string.pause_after_run);
        pauseAfterRunBox.setTextColor(UiStyles.COLOR_TEXT);
        pauseAfterRunBox.setChecked(entry != null && entry.pauseAfterRun);
        // Touches are dropped while another window covers this one, so the option cannot be
        // toggled by taps made through an overlay. The other two checkboxes do the same.
        pauseAfterRunBox.setFilterTouchesWhenObscured(true);
        form.addView(pauseAfterRunBox, UiStyles.matchWidthLayoutParams());
        form.addView(
                UiStyles.createTextView(
                        this,
                        "Every run shows a final result. Failures wait for Enter automatically; enable this to keep a successful session open too.",
                        13,
                        UiStyles.COLOR_TEXT_MUTED),
                UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(form, 10);

        hideOutputBox = new CheckBox(this);
        hideOutputBox.setText(R.string.hide_terminal_output);
        hideOutputBox.setTextColor(UiStyles.COLOR_TEXT);
        hideOutputBox.setChecked(entry != null && entry.hideTerminalOutput);
        hideOutputBox.setFilterTouchesWhenObscured(true);
        form.addView(hideOutputBox, UiStyles.matchWidthLayoutParams());
        form.addView(
                UiStyles.createTextView(
                        this,
                        "Suppresses the command's normal output and errors. The non-sensitive title and generic final result remain visible. This may hide interactive prompts.",
                        13,
                        UiStyles.COLOR_TEXT_MUTED),
                UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(form, 10);

        notifyWhenFinishedBox = new CheckBox(this);
        notifyWhenFinishedBox.setText(R.string.notify_when_finished);
        notifyWhenFinishedBox.setTextColor(UiStyles.COLOR_TEXT);
        notifyWhenFinishedBox.setChecked(entry != null && entry.notifyWhenFinished);
        notifyWhenFinishedBox.setFilterTouchesWhenObscured(true);
        form.addView(notifyWhenFinishedBox, UiStyles.matchWidthLayoutParams());
        form.addView(
                UiStyles.createTextView(
                        this,
                        "Posts only the title and aggregate outcome. Tap the notification to reopen Termux. Android notification permission is required.",
                        13,
                        UiStyles.COLOR_TEXT_MUTED),
                UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(form, 14);

        Button save = UiStyles.createButton(this, "Save command");
        save.setOnClickListener(new ViewClickDispatcher(this, 2));
        form.addView(save, UiStyles.matchWidthLayoutParams());

        setContentView(scrollView);
    }

    @Override
    public final void onSelectionReset() {
        // Each array is overwritten before its reference is dropped, so the bytes do not stay in
        // memory until garbage collection. onDestroy repeats the same steps.
        CryptoUtil.wipe(vaultKey);
        vaultKey = null;
        CryptoUtil.wipe(vaultDigest);
        vaultDigest = null;
        if (commandField != null) {
            UiStyles.clearSensitiveText(commandField);
        }
        // The screen closes after a reset, so the form is never left showing once its key material
        // is gone.
        finish();
    }

    @Override
    public final void onDestroy() {
        CryptoUtil.wipe(vaultKey);
        vaultKey = null;
        CryptoUtil.wipe(vaultDigest);
        vaultDigest = null;
        if (commandField != null) {
            UiStyles.clearSensitiveText(commandField);
        }
        // super.onDestroy runs last, after all sensitive state has been cleared.
        super.onDestroy();
    }
}
