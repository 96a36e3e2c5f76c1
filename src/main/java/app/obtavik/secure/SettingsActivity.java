/*
 * Builds a scrolling settings screen in code and keeps its status rows current. onCreate lays out
 * the sections and gives every button a SettingsActionListener holding this activity and its own
 * integer code. onResume re-reads biometric, notification-channel and com.termux permission status
 * each time the screen returns. refreshBiometricStatus reads the vault, classifies the stored
 * biometric key into one of the BIO_STATUS values kept in biometricState, and labels the biometric
 * button to match. The passphrase and confirmation dialogs built here pass their inputs to show
 * listeners. setDialogBusy and setDialogReady bracket background work, and wipeAll clears
 * passphrase arrays.
 */
package app.obtavik.secure;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.androidlabs.obtavik.R;

import unnamed.BiometricPolicyNames;
import unnamed.VaultData;
import unnamed.BiometricFindings;
import unnamed.DismissListener;
import unnamed.VaultStore;
import unnamed.TextParser;
import unnamed.SelectionBaseActivity;
import unnamed.SecureTask;
import unnamed.VaultBiometrics;
import unnamed.UiStyles;
import unnamed.SettingsActionListener;
import unnamed.CryptoUtil;
import unnamed.SettingsDialogShowListener;
import unnamed.DialogDismissListener;
import unnamed.ResetDialogOnShowListener;
import unnamed.PassphraseField;
import unnamed.VaultException;

/** Organized, explicit settings for security keys and advanced destructive actions. */
public final class SettingsActivity extends SelectionBaseActivity {
    /**
     * Values for biometricState, which refreshBiometricStatus sets from the stored vault fields
     * and the key probe. LOADING stays in place until the first refresh that gets past its view
     * guard, and ERROR means the vault could not be read.
     */
    public static final int BIO_STATUS_LOADING = 1;
    public static final int BIO_STATUS_ENABLED = 2;
    public static final int BIO_STATUS_WARNING = 3;
    public static final int BIO_STATUS_NEEDS_REVIEW = 4;
    public static final int BIO_STATUS_DISABLED = 5;
    public static final int BIO_STATUS_RESET_CHANGED = 6;
    public static final int BIO_STATUS_RESET_INVALID = 7;
    public static final int BIO_STATUS_ERROR = 8;

    /**
     * Outcomes of the com.termux check in onResume, used only there to choose the status text and
     * colour.
     */
    private static final int RUN_COMMAND_ALLOWED = 1;
    private static final int RUN_COMMAND_PERMISSION_REQUIRED = 2;
    private static final int TERMUX_NOT_INSTALLED = 3;
    private static final int RUN_COMMAND_UNAVAILABLE = 4;

    /**
     * These views and buttons are assigned in onCreate and read by onResume and
     * refreshBiometricStatus, which both return early while any view they need is still null.
     */
    public TextView biometricStatusView;
    public Button biometricButton;
    public TextView completionStatusView;
    public TextView requestStatusView;
    public TextView runCommandStatusView;
    public Button completionChannelButton;
    public Button requestChannelButton;
    public int biometricState = BIO_STATUS_LOADING;
    /**
     * Read by refreshBiometricStatus, which keeps the biometric button disabled while this is
     * true, whatever biometric state it finds.
     */
    public boolean busy;

    /** Locks the dialog while background work runs. */
    public static void setDialogBusy(AlertDialog dialog, TextView statusView, String message) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        statusView.setText(message);
    }

    /** Unlocks the dialog after background work ends. */
    public static void setDialogReady(AlertDialog dialog, TextView statusView, String message) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        statusView.setText(message);
    }

    /**
     * Wipes each array with CryptoUtil.wipe in argument order; startPassphraseChange uses it to
     * discard both passphrases when it does not start any work.
     */
    public static void wipeAll(char[]... secrets) {
        for (char[] secret : secrets) {
            CryptoUtil.wipe(secret);
        }
    }

    /**
     * Ends this screen whenever the base activity reports a selection reset.
     */
    @Override public final void onSelectionReset() {
      finish();
    }

    /**
     * Section headings use size 18 with an 8 spacer, and subsection headings use size 16 with a 6
     * spacer, so the two levels differ in both size and gap.
     */
    public final void addSectionHeader(LinearLayout layout, String title) {
        layout.addView(UiStyles.createHeadingView(this, title, 18, UiStyles.COLOR_TEXT), UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 8);
    }

    public final void addSubsectionHeader(LinearLayout layout, String title) {
        layout.addView(UiStyles.createHeadingView(this, title, 16, UiStyles.COLOR_TEXT), UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 6);
    }

    public final LinearLayout createDialogLayout() {
        LinearLayout layout = UiStyles.createFormLayout(this);
        // Padding is converted from dp by UiStyles.dp: 20 on each side, 4 on top and none at the
        // bottom.
        layout.setPadding(UiStyles.dp(this, 20), UiStyles.dp(this, 4), UiStyles.dp(this, 20), 0);
        return layout;
    }

    public final PassphraseField createPassphraseField(String hint) {
        PassphraseField field = new PassphraseField(this, hint);
        // IME_FLAG_NO_EXTRACT_UI keeps the keyboard from opening a full-screen copy of the field,
        // and IME_FLAG_NO_PERSONALIZED_LEARNING asks the keyboard not to learn from what is typed.
        // Both apply because the field holds the vault passphrase.
        field.passphraseInput.setImeOptions(
                EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        return field;
    }

    public final void refreshBiometricStatus() {
        // Returns without touching biometricState if onCreate has not yet created the status view
        // and button.
        if (biometricStatusView == null || biometricButton == null) {
            return;
        }
        try {
            VaultData vault = new VaultStore(this).readVault();
            String wrappedKey = vault.biometricCiphertext;
            // configured means at least one of the two stored biometric values exists, and
            // complete means both do. A half-written pair therefore counts as configured but not
            // complete.
            boolean configured = wrappedKey != null || vault.biometricIv != null;
            boolean complete = wrappedKey != null && vault.biometricIv != null;
            // Status 1: usable key, 3: enrolled biometrics changed, others: key unavailable.
            TextParser keyCheck = new TextParser(2, BiometricFindings.EMPTY);
            if (complete) {
                byte[] keyBytes = null;
                try {
                    // The probe checks the key against the stored IV, not the wrapped key.
                    keyBytes = CryptoUtil.base64Decode(vault.biometricIv);
                    keyCheck = VaultBiometrics.probeBiometricKey(keyBytes);
                } catch (IllegalArgumentException e) {
                    // An IV that cannot be decoded becomes status 4, which falls through to
                    // RESET_INVALID.
                    keyCheck = new TextParser(4, BiometricFindings.EMPTY);
                } finally {
                    // keyBytes is wiped whether the probe returned or threw; it is still null if
                    // base64 decoding failed.
                    CryptoUtil.wipe(keyBytes);
                }
            }
            // findings comes from the probe only when complete is true; every other path carries
            // BiometricFindings.EMPTY and never reads it.
            BiometricFindings findings = (BiometricFindings) keyCheck.data;
            int keyStatus = keyCheck.position;
            // The order of checks matters. An unconfigured vault is handled first, so a missing
            // pair never reaches the reset branches, and status 1 counts only when both values are
            // present.
            if (!configured) {
                biometricState = BIO_STATUS_DISABLED;
                biometricStatusView.setText("Biometric unlock: Disabled");
                biometricStatusView.setTextColor(UiStyles.COLOR_TEXT_MUTED);
                biometricButton.setText("Add Class 3 biometric");
            } else if (complete && keyStatus == 1) {
                // A usable key has three outcomes. Findings not all acknowledged in
                // vault.acceptedPolicyDeviations require a review. Acknowledged findings give the
                // warning state. No findings give plain enabled, the only case shown in the accent
                // colour.
                boolean hasWarnings = findings.hasFindings();
                boolean accepted = findings.allAcknowledged(vault.acceptedPolicyDeviations);
                if (hasWarnings && !accepted) {
                    biometricState = BIO_STATUS_NEEDS_REVIEW;
                    biometricStatusView.setText("Biometric unlock: Enabled — protection review required");
                    biometricStatusView.setTextColor(UiStyles.COLOR_TEXT_MUTED);
                    biometricButton.setText("Review biometric protection");
                } else if (hasWarnings) {
                    biometricState = BIO_STATUS_WARNING;
                    biometricStatusView.setText("Biometric unlock: Enabled — compatibility warning accepted");
                    biometricStatusView.setTextColor(UiStyles.COLOR_TEXT_MUTED);
                    biometricButton.setText("Disable biometric unlock");
                } else {
                    biometricState = BIO_STATUS_ENABLED;
                    biometricStatusView.setText("Biometric unlock: Enabled");
                    biometricStatusView.setTextColor(UiStyles.COLOR_ACCENT);
                    biometricButton.setText("Disable biometric unlock");
                }
            } else if (keyStatus == 3) {
                biometricState = BIO_STATUS_RESET_CHANGED;
                biometricStatusView.setText("Biometric unlock: Reset required — enrolled biometrics changed");
                biometricStatusView.setTextColor(UiStyles.COLOR_ERROR);
                biometricButton.setText("Reset biometric unlock");
            } else {
                biometricState = BIO_STATUS_RESET_INVALID;
                biometricStatusView.setText("Biometric unlock: Reset required — biometric key unavailable");
                biometricStatusView.setTextColor(UiStyles.COLOR_ERROR);
                biometricButton.setText("Reset biometric unlock");
            }
            // Every branch above sets the label, but the button stays disabled while busy is true.
            biometricButton.setEnabled(!busy);
        } catch (VaultException e) {
            // A vault read failure disables the button outright and keeps whatever label it had
            // before.
            biometricState = BIO_STATUS_ERROR;
            biometricStatusView.setText("Biometric unlock: Vault unavailable");
            biometricStatusView.setTextColor(UiStyles.COLOR_ERROR);
            biometricButton.setEnabled(false);
        }
    }

    /**
     * reset chooses the title and the positive label, either reset or disable wording, and is also
     * handed to SettingsDialogShowListener.
     */
    public final void showBiometricPassphraseDialog(String message, boolean reset) {
        LinearLayout layout = createDialogLayout();
        layout.addView(UiStyles.createTextView(this, message, 14, UiStyles.COLOR_TEXT_MUTED), UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 8);
        PassphraseField passphraseField = createPassphraseField("Vault passphrase");
        EditText passphraseInput = passphraseField.passphraseInput;
        layout.addView(passphraseField, UiStyles.matchWidthLayoutParams());
        TextView dialogStatusView = UiStyles.createTextView(this, "", 13, UiStyles.COLOR_ERROR);
        layout.addView(dialogStatusView, UiStyles.matchWidthLayoutParams());
        // Both buttons are created with null listeners. The dialog, passphrase input, status view,
        // this activity and the reset flag all go to SettingsDialogShowListener, which runs when
        // the dialog appears.
        AlertDialog dialog = UiStyles.createSecureDialog(new AlertDialog.Builder(this)
                .setTitle(reset ? "Reset biometric unlock" : "Disable biometric unlock").setView(layout)
                .setPositiveButton(reset ? "Reset" : "Disable", null).setNegativeButton("Cancel", null));
        dialog.setOnShowListener(new SettingsDialogShowListener(dialog, passphraseInput, dialogStatusView, this, reset));
        // This dismiss listener gets the single passphrase input with code 0;
        // showDestructiveDialog uses DismissListener with both of its inputs and code 1.
        dialog.setOnDismissListener(new DialogDismissListener(passphraseInput, 0));
        dialog.show();
    }

    /**
     * Builds the whole screen in code inside a ScrollView. The thirteen buttons get listener codes
     * 0 to 12, each used exactly once, and every view field that onResume reads is assigned before
     * setContentView.
     */
    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        ScrollView scroll = new ScrollView(this);
        LinearLayout layout = UiStyles.createFormLayout(this);
        scroll.addView(layout);

        layout.addView(UiStyles.createTitleView(this, "Settings"), UiStyles.matchWidthLayoutParams());
        addSectionHeader(layout, "Vault access");
        // Starts as a checking message; onResume replaces it through refreshBiometricStatus.
        biometricStatusView = UiStyles.createTextView(this, "Biometric unlock: Checking…", 15, UiStyles.COLOR_TEXT_MUTED);
        layout.addView(biometricStatusView, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 4);
        layout.addView(UiStyles.createTextView(this,
                "Termux Vault requires a Class 3 (strong) biometric to protect the vault key. Class 2 biometrics and device credentials are not used for vault unlock.",
                14, UiStyles.COLOR_TEXT_MUTED), UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 8);
        // Its initial label matches the disabled state. One listener serves every biometric state,
        // and refreshBiometricStatus changes only the label and enabled flag.
        biometricButton = UiStyles.createButton(this, "Add Class 3 biometric");
        biometricButton.setOnClickListener(new SettingsActionListener(this, 0));
        layout.addView(biometricButton, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 8);
        View changePassphraseButton = UiStyles.createButton(this, "Change vault passphrase");
        changePassphraseButton.setOnClickListener(new SettingsActionListener(this, 7));
        layout.addView(changePassphraseButton, UiStyles.matchWidthLayoutParams());

        UiStyles.addSpacer(layout, 20);

        addSectionHeader(layout, "Backups");
        TextView backupDescription = UiStyles.createTextView(this,
                "Create a portable encrypted backup, or merge entries from a backup into this vault.", 14, UiStyles.COLOR_TEXT_MUTED);
        layout.addView(backupDescription, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 8);
        View exportButton = UiStyles.createButton(this, "Export encrypted backup");
        exportButton.setOnClickListener(new SettingsActionListener(this, 8));
        layout.addView(exportButton, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 6);
        View importButton = UiStyles.createButton(this, "Import backup");
        importButton.setOnClickListener(new SettingsActionListener(this, 9));
        layout.addView(importButton, UiStyles.matchWidthLayoutParams());

        // Android access and Termux compatibility
        UiStyles.addSpacer(layout, 20);

        addSectionHeader(layout, "Android access");
        TextView permissionGuide = UiStyles.createTextView(this,
                "Android controls Vault's notification access and permission to run commands in Termux.", 14, UiStyles.COLOR_TEXT_MUTED);
        layout.addView(permissionGuide, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 12);

        addSubsectionHeader(layout, "Notification channels");
        // Channel status rows start as checking messages and the open-channel buttons start as
        // GONE; onResume sets both each time the screen returns.
        completionStatusView = UiStyles.createTextView(this, "Completion notifications: Checking…", 15, UiStyles.COLOR_TEXT_MUTED);
        layout.addView(completionStatusView, UiStyles.matchWidthLayoutParams());
        completionChannelButton = UiStyles.createButton(this, "Open completion notification channel");
        completionChannelButton.setOnClickListener(new SettingsActionListener(this, 10));
        completionChannelButton.setVisibility(View.GONE);
        layout.addView(completionChannelButton, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 6);
        requestStatusView = UiStyles.createTextView(this,
                "Tasker authentication requests: Checking…", 15, UiStyles.COLOR_TEXT_MUTED);
        layout.addView(requestStatusView, UiStyles.matchWidthLayoutParams());
        requestChannelButton = UiStyles.createButton(this, "Open Tasker request notification channel");
        requestChannelButton.setOnClickListener(new SettingsActionListener(this, 11));
        requestChannelButton.setVisibility(View.GONE);
        layout.addView(requestChannelButton, UiStyles.matchWidthLayoutParams());

        UiStyles.addSpacer(layout, 14);

        addSubsectionHeader(layout, "App permissions");
        // Starts as a checking message until onResume resolves the com.termux permission state.
        runCommandStatusView = UiStyles.createTextView(this, "Run commands in Termux: Checking…", 15, UiStyles.COLOR_TEXT_MUTED);
        layout.addView(runCommandStatusView, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 8);
        View appInfoButton = UiStyles.createButton(this, "Open Termux Vault app info");
        appInfoButton.setOnClickListener(new SettingsActionListener(this, 12));
        layout.addView(appInfoButton, UiStyles.matchWidthLayoutParams());

        UiStyles.addSpacer(layout, 14);

        addSubsectionHeader(layout, "Termux compatibility");
        TextView termuxOverlayHelp = UiStyles.createTextView(this,
          "Use Termux App info to review Display over other apps when foreground opening is blocked on your Android variant.",
          14, UiStyles.COLOR_TEXT_MUTED);
        layout.addView(termuxOverlayHelp, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 8);
        View termuxAppInfoButton = UiStyles.createButton(this, "Open Termux app info");
        termuxAppInfoButton.setOnClickListener(new SettingsActionListener(this, 1));
        layout.addView(termuxAppInfoButton, UiStyles.matchWidthLayoutParams());

        // Destructive operations
        UiStyles.addSpacer(layout, 20);

        addSectionHeader(layout, "Danger zone");
        TextView dangerDescription = UiStyles.createTextView(this,
                "These actions expose plaintext secrets or permanently remove protected data.",
                14, UiStyles.COLOR_ERROR);
        layout.addView(dangerDescription, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 8);
        // showDestructiveDialog builds the confirmation dialogs for deleting all entries and for
        // resetting the vault.
        View exportPlainButton = UiStyles.createButton(this, "Export unprotected readable backup");
        exportPlainButton.setOnClickListener(new SettingsActionListener(this, 2));
        layout.addView(exportPlainButton, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 6);
        View deleteAllButton = UiStyles.createButton(this, "Delete all entries");
        deleteAllButton.setOnClickListener(new SettingsActionListener(this, 3));
        layout.addView(deleteAllButton, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 6);
        View resetButton = UiStyles.createButton(this, "Reset vault completely");
        resetButton.setOnClickListener(new SettingsActionListener(this, 4));
        layout.addView(resetButton, UiStyles.matchWidthLayoutParams());

        // General information and exit
        UiStyles.addSpacer(layout, 20);

        addSectionHeader(layout, "Information");
        View faqButton = UiStyles.createButton(this, "FAQ");
        faqButton.setOnClickListener(new SettingsActionListener(this, 5));
        layout.addView(faqButton, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 8);
        View closeButton = UiStyles.createButton(this, "Close");
        closeButton.setOnClickListener(new SettingsActionListener(this, 6));
        layout.addView(closeButton, UiStyles.matchWidthLayoutParams());
        // Version footer with a link to the project page.
        String versionName = "1.0.0";
        long versionCode = 1L;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (packageInfo.versionName != null && !packageInfo.versionName.trim().isEmpty()) {
                versionName = packageInfo.versionName;
            }
            versionCode = packageInfo.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException ignored) {
            // Keep the fallback version.
        }
        // Example: with versionName 2.3 and versionCode 23, the first line ends in 2.3 (23) and
        // the build date from R.string.build_date follows on the next line. The trailing newline
        // puts the link on a third line of its own.
        String aboutText = "Termux Vault " + versionName + " (" + versionCode + ")\nBuild date: "
                + getString(R.string.build_date) + "\n";
        SpannableString about = new SpannableString(aboutText.concat("https://source.example/project"));
        // The span runs from aboutText.length() to about.length(), so only the appended link text
        // can be tapped. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the
        // span.
        about.setSpan(new URLSpan("https://source.example/project"), aboutText.length(), about.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        UiStyles.addSpacer(layout, 18);
        TextView aboutView = UiStyles.createTextView(this, "", 12, UiStyles.COLOR_TEXT_MUTED);
        aboutView.setText(about);
        aboutView.setGravity(Gravity.CENTER_HORIZONTAL);
        enableSelection(aboutView);
        // LinkMovementMethod makes the URLSpan respond to taps, and the highlight colour tints the
        // link while it is pressed.
        aboutView.setMovementMethod(LinkMovementMethod.getInstance());
        aboutView.setHighlightColor(UiStyles.COLOR_ACCENT);
        layout.addView(aboutView, UiStyles.matchWidthLayoutParams());
        setContentView(scroll);
    }

    /**
     * Runs each time the screen returns, so changes the user makes in Android settings appear as
     * soon as they come back.
     */
    @Override public final void onResume() {
        super.onResume();
        refreshBiometricStatus();
        // The remaining status rows need every view from onCreate; if any is missing, the method
        // stops after the biometric refresh.
        if (completionStatusView == null || requestStatusView == null || runCommandStatusView == null
                || completionChannelButton == null || requestChannelButton == null) {
            return;
        }
        // These channel IDs match the channels VaultApplication creates. BiometricPolicyNames
        // turns each status into a label and colour, and each open-channel button is shown for one
        // status value only and hidden otherwise.
        int completionState = VaultBiometrics.getNotificationStatus(this, "protected-command-completions");
        completionStatusView.setText("Completion notifications: ".concat(BiometricPolicyNames.getStatusLabel(completionState)));
        completionStatusView.setTextColor(BiometricPolicyNames.isAvailable(completionState) ? UiStyles.COLOR_ACCENT : UiStyles.COLOR_ERROR);
        completionChannelButton.setVisibility(completionState == 5 ? View.VISIBLE : View.GONE);
        int requestState = VaultBiometrics.getNotificationStatus(this, "protected-command-requests");
        requestStatusView.setText("Tasker authentication requests: ".concat(BiometricPolicyNames.getStatusLabel(requestState)));
        requestStatusView.setTextColor(BiometricPolicyNames.isAvailable(requestState) ? UiStyles.COLOR_ACCENT : UiStyles.COLOR_ERROR);
        requestChannelButton.setVisibility(requestState == 5 ? View.VISIBLE : View.GONE);
        // Starts as UNAVAILABLE so that a RuntimeException from the lookup or the permission check
        // leaves that state. getPackageInfo throws NameNotFoundException when com.termux is
        // absent, and the permission is checked only once the package is found.
        int runCommandState = RUN_COMMAND_UNAVAILABLE;
        try {
            getPackageManager().getPackageInfo("com.termux", 0);
            if (checkSelfPermission("com.termux.permission.RUN_COMMAND") == PackageManager.PERMISSION_GRANTED) {
                runCommandState = RUN_COMMAND_ALLOWED;
            } else {
                runCommandState = RUN_COMMAND_PERMISSION_REQUIRED;
            }
        } catch (PackageManager.NameNotFoundException e) {
            runCommandState = TERMUX_NOT_INSTALLED;
        } catch (RuntimeException e) {
            // The state stays unavailable.
        }
        String runCommandText;
        switch (runCommandState) {
            case RUN_COMMAND_ALLOWED:
                runCommandText = "Allowed";
                break;
            case RUN_COMMAND_PERMISSION_REQUIRED:
                runCommandText = "Permission required";
                break;
            case TERMUX_NOT_INSTALLED:
                runCommandText = "Termux not installed";
                break;
            default:
                runCommandText = "Unavailable";
                break;
        }
        runCommandStatusView.setText("Run commands in Termux: ".concat(runCommandText));
        // Only ALLOWED uses the accent colour; every other outcome uses the error colour.
        runCommandStatusView.setTextColor(runCommandState == RUN_COMMAND_ALLOWED ? UiStyles.COLOR_ACCENT : UiStyles.COLOR_ERROR);
    }

    public final void showDestructiveDialog(boolean resetVault) {
        // confirmation is the exact phrase the user must type. It appears in the hint, for example
        // Type DELETE ALL, and goes to ResetDialogOnShowListener together with both inputs, the
        // status view and resetVault.
        String confirmation = resetVault ? "RESET VAULT" : "DELETE ALL";
        LinearLayout layout = createDialogLayout();
        String warning = resetVault
                ? "This permanently removes the vault, every entry, Termux trust, and biometric unlock configuration. Android permissions remain. Flash storage cannot guarantee forensic erasure."
                : "This permanently removes every command entry. The vault passphrase, biometric unlock, and Termux trust remain configured. Flash storage cannot guarantee forensic erasure.";
        TextView warningView = UiStyles.createTextView(this, warning, 14, UiStyles.COLOR_ERROR);
        warningView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        layout.addView(warningView, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 10);
        PassphraseField passphraseField = createPassphraseField("Vault passphrase");
        EditText passphraseInput = passphraseField.passphraseInput;
        layout.addView(passphraseField, UiStyles.matchWidthLayoutParams());
        EditText confirmationInput = UiStyles.createInputField(this, "Type ".concat(confirmation), false);
        // The confirmation field gets the same privacy IME flags as the passphrase fields, plus
        // IME_ACTION_DONE for the keyboard's action key.
        confirmationInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_DONE);
        layout.addView(confirmationInput, UiStyles.matchWidthLayoutParams());
        TextView dialogStatusView = UiStyles.createTextView(this, "", 13, UiStyles.COLOR_ERROR);
        layout.addView(dialogStatusView, UiStyles.matchWidthLayoutParams());
        AlertDialog dialog = UiStyles.createSecureDialog(new AlertDialog.Builder(this)
                .setTitle(resetVault ? "Reset vault completely?" : "Delete all entries?").setView(layout)
                .setPositiveButton(resetVault ? "Reset vault" : "Delete all", null).setNegativeButton("Cancel", null));
        dialog.setOnShowListener(new ResetDialogOnShowListener(dialog, passphraseInput, confirmationInput,
                dialogStatusView, this, confirmation, resetVault));
        // Code 1 with both inputs, unlike the single-input dismiss listener of the biometric
        // dialog.
        dialog.setOnDismissListener(new DismissListener(passphraseInput, confirmationInput, 1));
        dialog.show();
    }

    public final void startPassphraseChange(char[] currentPassphrase, char[] newPassphrase, AlertDialog dialog,
            TextView dialogStatusView) {
        // This method owns both arrays. If the activity is finishing or destroyed, it wipes them
        // and starts no thread; otherwise they pass to the SecureTask.
        if (isFinishing() || isDestroyed()) {
            wipeAll(currentPassphrase, newPassphrase);
            return;
        }
        // The dialog is locked before the thread starts, so its buttons and cancel paths are
        // already off once the work exists; the thread is named vault-change-kdf.
        setDialogBusy(dialog, dialogStatusView, "Changing…");
        new Thread(new SecureTask(this, currentPassphrase, newPassphrase, dialog, dialogStatusView, 2),
                "vault-change-kdf").start();
    }
}
