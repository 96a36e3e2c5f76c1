/*
 * Main screen of Termux Vault: it lists the stored commands, shows whether the installed Termux
 * matches the trusted signing certificates, and steps through permission and setup prompts.
 * onCreate and onResume both send the user to SetupActivity while the vault is uninitialized.
 * Otherwise onResume reloads entries from VaultStore through refreshEntries, which also updates
 * the identity panel, and then calls requestRequiredPermissions. That method starts at most one
 * prompt per call and records the request code in pendingPermissionRequest;
 * onRequestPermissionsResult clears it and calls again, so notification permission, the Termux
 * RUN_COMMAND permission and the setup-guide dialog are offered one after another.
 */
package app.obtavik.secure;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.androidlabs.obtavik.R;

import unnamed.BiometricPolicyNames;
import unnamed.ClickAction;
import unnamed.CommandEntry;
import unnamed.ItemLongClickListener;
import unnamed.MainClickListener;
import unnamed.PickerItemClickListener;
import unnamed.ReorderDragListener;
import unnamed.SelectionBaseActivity;
import unnamed.TermuxIdentity;
import unnamed.UiStyles;
import unnamed.VaultBiometrics;
import unnamed.VaultException;
import unnamed.VaultData;
import unnamed.VaultStore;
import unnamed.WidgetListAdapter;

public final class MainActivity extends SelectionBaseActivity {
    /**
     * Value of pendingPermissionRequest when no system permission request is outstanding.
     */
    public static final int UNSET = 0;

    // Entries.

    public final ArrayList<CommandEntry> entries = new ArrayList<>();
    /**
     * Stays null when onCreate returned early for an uninitialized vault; onResume relies on that
     * to skip all screen updates.
     */
    public WidgetListAdapter entryAdapter;
    public TextView emptyText;
    public ListView entryList;
    public String draggedEntryId;
    public boolean dragInProgress;
    public boolean orderChanged;

    // Identity.

    public TextView statusText;
    public Button verifyButton;
    public Button untrustButton;

    /**
     * The setup-guide dialog while it is showing, otherwise null. It keeps case 3 of
     * requestRequiredPermissions from opening a second dialog on top of the first.
     */
    public AlertDialog setupDialog;
    /**
     * Request code of the permission request now open, either 2401 or 2402, or UNSET when none is
     * open.
     */
    public int pendingPermissionRequest;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VaultStore store = new VaultStore(this);
        // Without a vault, the setup screen is started and this one closed before any view exists.
        // The isFinishing and isDestroyed checks keep an instance that is already going away from
        // starting setup a second time.
        if (!store.isInitialized()) {
            if (!isFinishing() && !isDestroyed()) {
                startActivity(new Intent(this, SetupActivity.class));
                finish();
            }
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(UiStyles.COLOR_BACKGROUND);

        LinearLayout screen = UiStyles.createFormLayout(this);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The title gets zero width and weight 1, so it takes the spare space and pushes Settings
        // to the end of the header.
        header.addView(
                UiStyles.createTitleView(this, "Termux Vault"),
                new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1));
        Button settings = UiStyles.createButton(this, "Settings");
        settings.setOnClickListener(new MainClickListener(this, 0));
        header.addView(settings);
        screen.addView(header, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(screen, 8);

        LinearLayout identityPanel = new LinearLayout(this);
        identityPanel.setOrientation(LinearLayout.VERTICAL);
        identityPanel.setBackgroundResource(R.drawable.panel_background);
        identityPanel.setPadding(
                UiStyles.dp(this, 12),
                UiStyles.dp(this, 10),
                UiStyles.dp(this, 12),
                UiStyles.dp(this, 10));
        TextView identityTitle = UiStyles.createTextView(this, "Termux identity", 14, UiStyles.COLOR_TEXT);
        identityTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        identityPanel.addView(identityTitle, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(identityPanel, 4);
        statusText = UiStyles.createTextView(this, "Checking Termux…", 13, UiStyles.COLOR_TEXT_MUTED);
        identityPanel.addView(statusText, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(identityPanel, 8);

        LinearLayout identityActions = new LinearLayout(this);
        identityActions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        verifyButton = UiStyles.createButton(this, "Verify");
        verifyButton.setOnClickListener(new MainClickListener(this, 1));
        identityActions.addView(verifyButton);
        untrustButton = UiStyles.createButton(this, "Untrust");
        // Hidden until updateTermuxStatus finds at least one stored trusted certificate.
        untrustButton.setVisibility(View.GONE);
        untrustButton.setOnClickListener(new MainClickListener(this, 2));
        LinearLayout.LayoutParams untrustParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        untrustParams.setMarginStart(UiStyles.dp(this, 6));
        identityActions.addView(untrustButton, untrustParams);
        identityPanel.addView(identityActions, UiStyles.matchWidthLayoutParams());
        screen.addView(identityPanel, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(screen, 10);

        emptyText = UiStyles.createTextView(this, "Add a protected command to begin.", 15, UiStyles.COLOR_TEXT_MUTED);
        screen.addView(emptyText, UiStyles.matchWidthLayoutParams());

        entryList = new ListView(this);
        entryList.setDividerHeight(0);
        entryList.setCacheColorHint(UiStyles.COLOR_BACKGROUND);
        entryList.setVerticalScrollBarEnabled(true);
        entryList.setClipToPadding(false);
        // Bottom padding with clipToPadding off lets the last rows scroll up past the 56dp
        // floating add button in the bottom-end corner.
        entryList.setPadding(0, 0, 0, UiStyles.dp(this, 72));
        entryAdapter = new WidgetListAdapter(this, 0);
        entryList.setAdapter(entryAdapter);
        entryList.setOnItemClickListener(new PickerItemClickListener(this, 0));
        entryList.setOnItemLongClickListener(new ItemLongClickListener(this));
        entryList.setOnDragListener(new ReorderDragListener(this));
        screen.addView(
                entryList,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1));

        root.addView(
                screen,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        Button addCommand = UiStyles.createButton(this, "+");
        addCommand.setTextSize(26);
        addCommand.setTextColor(UiStyles.COLOR_BACKGROUND);
        addCommand.setGravity(Gravity.CENTER);
        addCommand.setPadding(0, 0, 0, 0);
        addCommand.setMinWidth(0);
        addCommand.setMinHeight(0);
        addCommand.setContentDescription("Add protected command");
        addCommand.setBackgroundResource(R.drawable.floating_button_background);
        addCommand.setOnClickListener(new MainClickListener(this, 3));
        FrameLayout.LayoutParams addParams =
                new FrameLayout.LayoutParams(
                        UiStyles.dp(this, 56),
                        UiStyles.dp(this, 56),
                        Gravity.BOTTOM | Gravity.END);
        addParams.setMargins(
                UiStyles.dp(this, 20),
                UiStyles.dp(this, 20),
                UiStyles.dp(this, 20),
                UiStyles.dp(this, 20));
        root.addView(addCommand, addParams);

        setContentView(root);
    }

    @Override
    public final void onResume() {
        super.onResume();
        VaultStore store = new VaultStore(this);
        if (!store.isInitialized()) {
            if (!isFinishing() && !isDestroyed()) {
                startActivity(new Intent(this, SetupActivity.class));
                finish();
            }
            return;
        }
        // A null adapter means onCreate did not build the screen, so there are no views to update.
        if (entryAdapter == null) {
            return;
        }
        if (getIntent().getBooleanExtra("app.obtavik.secure.extra.OPEN_BIOMETRIC_SETTINGS", false)) {
            // Consume the one-shot extra so it is not handled again.
            getIntent().removeExtra("app.obtavik.secure.extra.OPEN_BIOMETRIC_SETTINGS");
            // When the settings screen opens, refreshing and permission prompts wait for the next
            // onResume.
            if (VaultBiometrics.openBiometricSettings(this)) {
                return;
            }
        }
        refreshEntries();
        requestRequiredPermissions();
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // Only the two codes this activity sends are handled: 2402 is the notification request and
        // 2401 the Termux request.
        if (requestCode != 2402
                && requestCode != 2401) {
            return;
        }
        // A result for any code other than the outstanding one is ignored, so the chain is not
        // advanced twice.
        if (pendingPermissionRequest != UNSET && pendingPermissionRequest != requestCode) {
            return;
        }
        pendingPermissionRequest = UNSET;
        // Calling again moves on to the next prompt, because each step writes its asked flag
        // before it requests.
        requestRequiredPermissions();
    }

    /**
     * Works out which prompt, if any, is still due and starts it. Example: on Android 13 with
     * notifications not granted and asked_notifications unset, notifyPermission is true and the
     * Termux check is skipped; once the result arrives, asked_notifications is already true, so
     * the next call looks at RUN_COMMAND instead.
     */
    public final void requestRequiredPermissions() {
        if (!isActive()) {
            return;
        }
        boolean notifyPermission = false;
        // The notification runtime permission exists only from API 33. It is asked once, and that
        // is tracked in the activity's own preferences.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                && !getPreferences(MODE_PRIVATE).getBoolean("asked_notifications", false)) {
            notifyPermission = true;
        }

        boolean termuxPermission = false;
        // Termux is checked only when no notification prompt is due in this call; getPackageInfo
        // throws NameNotFoundException when Termux is absent.
        if (!notifyPermission
                && checkSelfPermission("com.termux.permission.RUN_COMMAND")
                        != PackageManager.PERMISSION_GRANTED) {
            try {
                getPackageManager().getPackageInfo("com.termux", 0);
                // An ask recorded under asked_termux is copied into the
                // termux-run-command-requested flag, so either record prevents asking again.
                if (getPreferences(MODE_PRIVATE).getBoolean("asked_termux", false)
                        && !getSharedPreferences("android-permission-requests", MODE_PRIVATE)
                                .getBoolean("termux-run-command-requested", false)) {
                    getSharedPreferences("android-permission-requests", MODE_PRIVATE)
                            .edit()
                            .putBoolean("termux-run-command-requested", true)
                            .apply();
                }
                // True only while the shared flag is still unset, so the Termux permission is
                // requested at most once.
                termuxPermission =
                        !getSharedPreferences("android-permission-requests", MODE_PRIVATE)
                                .getBoolean("termux-run-command-requested", false);
            } catch (PackageManager.NameNotFoundException ignored) {
                // Termux is not installed, so there is nothing to request.
            }
        }

        boolean setupGuidePrompt = VaultBiometrics.isSetupGuideOffered(this);
        // Priority: pending request, notification permission, Termux permission, setup guide, nothing.
        switch (BiometricPolicyNames.ordinalFromMode(
                pendingPermissionRequest != UNSET
                        ? 1
                        : notifyPermission
                        ? 2
                        : termuxPermission
                        ? 3
                        : setupGuidePrompt
                        ? 4
                        : 5)) {
            // Requests notification permission. Below API 33 it only reposts this method to run
            // after the current message, so the check is repeated later.
            case 1:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    getWindow().getDecorView().post(this::requestRequiredPermissions);
                    return;
                }
                // The asked flag is written before the request so that a dismissed dialog or a
                // failed launch is not retried endlessly.
                getPreferences(MODE_PRIVATE).edit().putBoolean("asked_notifications", true).apply();
                String[] notificationPermissions = new String[] {Manifest.permission.POST_NOTIFICATIONS};
                // Set before requesting so the result callback can match it.
                pendingPermissionRequest = 2402;
                try {
                    requestPermissions(notificationPermissions, 2402);
                } catch (RuntimeException launchFailure) {
                    // If the request cannot be launched, the pending code is cleared and the
                    // method is reposted; the flag written above then moves it past this step.
                    pendingPermissionRequest = UNSET;
                    getWindow().getDecorView().post(this::requestRequiredPermissions);
                }
                break;
            case 2:
                // Both asked_termux and the shared requested flag are written before
                // requestPermissions, so even a failed launch counts as the single Termux request.
                getPreferences(MODE_PRIVATE).edit().putBoolean("asked_termux", true).apply();
                pendingPermissionRequest = 2401;
                try {
                    getSharedPreferences("android-permission-requests", MODE_PRIVATE)
                            .edit()
                            .putBoolean("termux-run-command-requested", true)
                            .apply();
                    requestPermissions(new String[] {"com.termux.permission.RUN_COMMAND"}, 2401);
                } catch (RuntimeException launchFailure) {
                    pendingPermissionRequest = UNSET;
                    getWindow().getDecorView().post(this::requestRequiredPermissions);
                }
                break;
            case 3:
                // The dialog is shown only if the guide is still offered and no dialog is already
                // open. Every way out of it, positive, negative or cancel, records the choice
                // through offerSetupGuide.
                if (VaultBiometrics.isSetupGuideOffered(this) && setupDialog == null) {
                    AlertDialog dialog =
                            UiStyles.createSecureDialog(
                                    new AlertDialog.Builder(this)
                                            .setTitle("Prepare Termux")
                                            .setMessage(
                                                    "Termux needs a one-time setup before Termux Vault can run commands."
                                                            + " Would you like to open the setup guide in the FAQ now?"
                                                            + "\n\nYou can find it later under Settings → FAQ.")
                                            .setPositiveButton("Open setup guide", (dialogInterface, which) -> offerSetupGuide(true))
                                            .setNegativeButton("Not now", (dialogInterface, which) -> offerSetupGuide(false))
                                            .setOnCancelListener(dialogInterface -> offerSetupGuide(false)));
                    dialog.setOnDismissListener(
                            dialogInterface -> {
                                // The field is cleared only if it still points at this dialog, so
                                // a newer dialog is not forgotten.
                                if (setupDialog == dialog) {
                                    setupDialog = null;
                                }
                            });
                    setupDialog = dialog;
                    dialog.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Records that the setup guide was offered and, when open is true, opens the FAQ at the
     * prepare-termux section.
     */
    public final void offerSetupGuide(boolean open) {
        boolean offerRecorded = false;
        try {
            SharedPreferences onboardingPreferences =
                    getApplicationContext()
                            .getSharedPreferences("termux-setup-onboarding", MODE_PRIVATE);
            // commit writes synchronously and reports success, under the lock shared with
            // VaultBiometrics, so the result can be checked before continuing.
            synchronized (VaultBiometrics.onboardingLock) {
                offerRecorded =
                        onboardingPreferences
                                .edit()
                                .putInt("setup-guide-offer-state", 2)
                                .commit();
            }
        } catch (RuntimeException storageError) {
        }
        // If the write failed or threw, nothing is opened even when open is true, and the user is
        // told the offer will return.
        if (!offerRecorded) {
            UiStyles.showMessageDialog(
                    this,
                    "Your setup-guide choice could not be saved. The offer will appear again the next time Termux Vault opens.");
            return;
        }
        if (open) {
            startActivity(
                    new Intent(this, AboutActivity.class)
                            .putExtra("app.obtavik.secure.extra.FAQ_SECTION", "prepare-termux"));
        }
    }

    /**
     * Reloads entries from the vault into the same list object, then updates the empty hint and
     * the identity panel. If reading fails, the error message is shown and the previous entries
     * and status stay as they were.
     */
    public final void refreshEntries() {
        try {
            VaultData vault = new VaultStore(this).readVault();
            entries.clear();
            entries.addAll(vault.entries);
            entryAdapter.notifyDataSetChanged();
            emptyText.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
            updateTermuxStatus(vault);
        } catch (VaultException error) {
            UiStyles.showMessageDialog(this, error.getMessage());
        }
    }

    /**
     * Sets the identity panel from the stored trusted certificates and the installed Termux.
     * Missing Termux shows an error with Retry; no stored certificates shows Trust; a match shows
     * verified with Details; a mismatch shows blocked with Review. Untrust is visible whenever
     * certificates are stored.
     */
    public final void updateTermuxStatus(VaultData vault) {
        ArrayList trustedCertificates = vault.trustedCertificates;
        try {
            // Termux is loaded before the empty check, so a missing Termux is reported even when
            // nothing is trusted yet.
            TermuxIdentity identity = TermuxIdentity.load(this);
            if (trustedCertificates.isEmpty()) {
                statusText.setText("Termux installed — identity not trusted yet");
                statusText.setTextColor(UiStyles.COLOR_TEXT_MUTED);
                verifyButton.setText("Trust");
                untrustButton.setVisibility(View.GONE);
                return;
            }
            boolean trusted = identity.matchesSigners(trustedCertificates);
            statusText.setText(
                    trusted
                            ? "Termux identity verified"
                            : "Termux identity changed — execution blocked");
            statusText.setTextColor(
                    trusted ? UiStyles.COLOR_ACCENT : UiStyles.COLOR_ERROR);
            verifyButton.setText(trusted ? "Details" : "Review");
            untrustButton.setVisibility(View.VISIBLE);
        } catch (PackageManager.NameNotFoundException notFound) {
            statusText.setText("Termux is not installed in this Android profile");
            statusText.setTextColor(UiStyles.COLOR_ERROR);
            verifyButton.setText("Retry");
            untrustButton.setVisibility(
                    trustedCertificates.isEmpty() ? View.GONE : View.VISIBLE);
        } catch (VaultException unavailable) {
            statusText.setText("Termux identity could not be verified");
            statusText.setTextColor(UiStyles.COLOR_ERROR);
            verifyButton.setText("Retry");
            untrustButton.setVisibility(
                    trustedCertificates.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Adds a bold label, then a row with the value in monospace taking the spare width and a Copy
     * button at the end, then a 10dp gap.
     */
    public final void addCopyRow(LinearLayout layout, String label, String value) {
        TextView labelView = UiStyles.createTextView(this, label, 13, UiStyles.COLOR_TEXT);
        labelView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        layout.addView(labelView, UiStyles.matchWidthLayoutParams());
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView valueView = UiStyles.createTextView(this, value, 12, UiStyles.COLOR_TEXT_MUTED);
        valueView.setTypeface(Typeface.MONOSPACE);
        valueView.setLineSpacing(0, 1.02f);
        row.addView(
                valueView,
                new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1));
        Button copy = UiStyles.createButton(this, "Copy");
        copy.setTextSize(12);
        copy.setOnClickListener(new ClickAction(this, label, value, 2));
        LinearLayout.LayoutParams copyParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        copyParams.setMarginStart(UiStyles.dp(this, 8));
        row.addView(copy, copyParams);
        layout.addView(row, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 10);
    }

    /**
     * Puts the value on the clipboard as plain text and confirms it with successMessage. Any
     * runtime failure, including a missing clipboard service, shows a generic failure toast
     * instead.
     */
    public final void copyToClipboard(String label, String sensitiveValue, String successMessage) {
        try {
            ClipboardManager clipboard =
                    getSystemService(ClipboardManager.class);
            if (clipboard == null) {
                // Thrown so that a missing service takes the same failure path as a failed copy.
                throw new IllegalStateException("Clipboard unavailable");
            }
            clipboard.setPrimaryClip(ClipData.newPlainText(label, sensitiveValue));
            Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show();
        } catch (RuntimeException error) {
            Toast.makeText(this, "Android could not copy this field", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns the position of the first entry whose id equals entryId, or -1 if none does. entryId
     * must not be null, because equals is called on it; entries with a null id simply never match.
     */
    public final int indexOfEntry(String entryId) {
        for (int i = 0; i < entries.size(); i++) {
            if (entryId.equals(entries.get(i).id)) {
                return i;
            }
        }
        return -1;
    }

}
