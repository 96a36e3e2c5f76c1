/*
 * Drives the Settings screen end to end under Robolectric. Each test builds a vault through
 * AppDriver's setup flow and opens Settings from the main screen, then taps buttons, fills dialog
 * fields by hint and reads the screen text. Results are checked both on screen and in what
 * VaultStore persisted, by rereading the vault file and decrypting it with VaultCrypto, so
 * passphrase changes and deletions are proved against the stored data. Dialog actions that do
 * background work are awaited with submit, while refusals that the tests read straight after press
 * use press alone. Permission and channel changes show only after resume pauses and resumes the
 * activity.
 */
package app.obtavik.secure;

import static app.obtavik.secure.AppDriver.dialog;
import static app.obtavik.secure.AppDriver.dialogTexts;
import static app.obtavik.secure.AppDriver.find;
import static app.obtavik.secure.AppDriver.press;
import static app.obtavik.secure.AppDriver.screenTexts;
import static app.obtavik.secure.AppDriver.tap;
import static app.obtavik.secure.AppDriver.type;
import static app.obtavik.secure.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.termux.TermuxStandIn;

import keystore.AndroidKeyStoreStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.androidlabs.obtavik.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.CommandEntry;
import unnamed.VaultCrypto;
import unnamed.VaultData;
import unnamed.VaultException;
import unnamed.VaultStore;

/** Jobs 14, 15, 20 and 21: the Settings screen, passphrase change, delete all entries, reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * The passphrase every vault here is created with; refusal cases use other strings such as
     * "Wrong-Horse-9!".
     */
    private static final String PASS = "Correct-Horse-9!";
    /**
     * Target of the change tests; the mismatch case appends "x" so the confirm field differs by
     * one trailing character.
     */
    private static final String NEW_PASS = "Battery-Staple-7?";
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own AppDriver.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void installKeystore() {
        // Paired with uninstallKeystore after every test, so each test runs with a freshly
        // installed AndroidKeyStoreStandIn.
        AndroidKeyStoreStandIn.install();
    }

    @After
    public void uninstallKeystore() {
        AndroidKeyStoreStandIn.uninstall();
    }

    /** Creates the vault through the setup screen and opens Settings with the main screen's button. */
    private SettingsActivity openSettings() {
        Activity main = driver.createVault(PASS);
        tap(main, "Settings");
        driver.external.clear(); // the main screen's own first-run permission request
        // follow yields the screen that main went on to; the cast fails the test with
        // ClassCastException if the Settings button opened anything else.
        return (SettingsActivity) driver.follow(main);
    }

    /**
     * Arguments alternate hint and value, e.g. fill(d, "Vault passphrase", PASS, "Type DELETE
     * ALL", "DELETE ALL") sets two fields; an odd count throws ArrayIndexOutOfBoundsException on
     * the last hint.
     */
    private static void fill(AlertDialog dialog, String... hintsAndValues) {
        for (int i = 0; i < hintsAndValues.length; i += 2) {
            find(dialog.getWindow().getDecorView(), EditText.class, hintsAndValues[i]).setText(hintsAndValues[i + 1]);
        }
    }

    /** Presses the dialog's positive button and waits until its background work gave an answer. */
    private static void submit(AlertDialog dialog) {
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The work counts as answered when the positive button is enabled again (the dialog stayed
        // open with a status), when the dialog closed, or when dialog() now returns another dialog
        // such as a result or prompt. Without this wait, status and vault checks would run before
        // the work ends.
        waitFor(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled() || !dialog.isShowing() || dialog() != dialog);
    }

    private static String status(AlertDialog dialog) {
        List<String> texts = AppDriver.texts(dialog.getWindow().getDecorView());
        // Depends on the dialog layout: for texts [..., status, button, button] the status is at
        // size − 3, so a view added below the status would shift this index.
        return texts.get(texts.size() - 3); // the status line sits above the two buttons
    }

    private VaultData vault() throws VaultException {
        // A new VaultStore reads the file on each call, so assertions see what was written to
        // disk.
        return new VaultStore(driver.app).readVault();
    }

    /**
     * Unwraps the key with the given passphrase, then decrypts each entry in order; a refused
     * passphrase throws VaultException, so a bare call such as commands(vault(), PASS) asserts
     * that PASS still opens the vault.
     */
    private static List<String> commands(VaultData vault, String passphrase) throws VaultException {
        byte[] key = VaultCrypto.unwrapVaultKey(vault, passphrase.toCharArray());
        List<String> out = new ArrayList<>();
        // new String(bytes) decodes with the default charset; both sides of each comparison decode
        // the same way, so the lists compare like for like.
        for (CommandEntry entry : vault.entries) out.add(new String(VaultCrypto.decryptCommand(entry, key)));
        return out;
    }

    /**
     * Passes only when unwrapping throws VaultException with code 2; a successful unwrap or any
     * other code fails the test.
     */
    private static void assertRefused(VaultData vault, String passphrase) {
        try {
            VaultCrypto.unwrapVaultKey(vault, passphrase.toCharArray());
            fail("passphrase still unwraps the vault key");
        } catch (VaultException e) {
            assertEquals(2, e.code);
        }
    }

    /** Pauses and resumes the activity, as when the user comes back to it from another screen. */
    private void resume(Activity activity) {
        // Finds the ActivityController that created this activity and runs pause then resume on
        // it, so the screen recomputes its status lines; get() throws NoSuchElementException if
        // the activity was not started through the driver.
        driver.started.stream().filter(c -> c.get() == activity).findFirst().get().pause().resume();
    }

    @Test
    public void settingsShowsStatesAndOpensWhatItsButtonsName() {
        SettingsActivity settings = openSettings();
        List<String> texts = screenTexts(settings);
        // Starting states: no POST_NOTIFICATIONS grant, so both notification lines need
        // permission, and no Termux package is present.
        assertTrue(texts.contains("Biometric unlock: Disabled"));
        assertTrue(texts.contains("Completion notifications: Permission required"));
        assertTrue(texts.contains("Tasker authentication requests: Permission required"));
        assertTrue(texts.contains("Run commands in Termux: Termux not installed"));
        String build = settings.getString(R.string.build_date);
        // The build-date resource must not be empty, and the version text must carry it between
        // its first line and a following newline.
        assertFalse(build.isEmpty());
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Termux Vault 1.0 (1)\nBuild date: " + build + "\n")));

        // The user accepts the notification request, blocks one channel and installs Termux.
        shadowOf(driver.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager notifications = driver.app.getSystemService(NotificationManager.class);
        // Only the completion channel is set to IMPORTANCE_NONE, so that line reads "Channel
        // disabled" while the request channel, still on, reads "Allowed".
        notifications.getNotificationChannel("protected-command-completions").setImportance(NotificationManager.IMPORTANCE_NONE);
        TermuxStandIn.install(driver.app, "termux");
        // Without this pause and resume the screen would still show the states computed when it
        // opened.
        resume(settings);
        texts = screenTexts(settings);
        assertTrue(texts.contains("Completion notifications: Channel disabled"));
        assertTrue(texts.contains("Tasker authentication requests: Allowed"));
        // Once installed, Termux needs its own run-command permission, which is granted two lines
        // below.
        assertTrue(texts.contains("Run commands in Termux: Permission required"));
        // The button to open the request channel is offered only while that channel is blocked,
        // which the next test shows.
        assertFalse(texts.contains("Open Tasker request notification channel"));
        shadowOf(driver.app).grantPermissions(TermuxStandIn.RUN_COMMAND_PERMISSION);
        resume(settings);
        assertTrue(screenTexts(settings).contains("Run commands in Termux: Allowed"));

        // These three taps open settings screens outside the app, so their intents are collected
        // in driver.external instead of being followed.
        tap(settings, "Open Termux Vault app info");
        tap(settings, "Open Termux app info");
        tap(settings, "Open completion notification channel");

        tap(settings, "FAQ");
        // FAQ opens an activity of the app, so follow returns it and it adds nothing to
        // driver.external.
        assertTrue(driver.follow(settings) instanceof AboutActivity);
        List<String> opened = new ArrayList<>();
        for (Intent intent : driver.external) {
            // Each intent is flattened to "action data package channel", with absent parts printed
            // as null, e.g. the Termux app-info intent becomes ACTION_APPLICATION_DETAILS_SETTINGS
            // + " package:com.termux null null".
            opened.add(intent.getAction() + " " + intent.getDataString() + " " + intent.getStringExtra(Settings.EXTRA_APP_PACKAGE)
                    + " " + intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        }
        String pkg = driver.app.getPackageName();
        // Exactly three: openSettings cleared the main screen's permission request, and FAQ
        // started an in-app screen.
        assertEquals(3, opened.size());
        assertTrue(opened.contains(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:" + pkg + " null null"));
        assertTrue(opened.contains(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.termux null null"));
        assertTrue(opened.contains(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS + " null " + pkg + " protected-command-completions"));
        tap(settings, "Close");
        // Close ends Settings without starting another screen.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void notificationStatesFollowSwitchAndChannel() {
        SettingsActivity settings = openSettings();
        shadowOf(driver.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager notifications = driver.app.getSystemService(NotificationManager.class);
        // The opposite of the previous test: only the request channel is blocked, so completions
        // read "Allowed" and requests read "Channel disabled".
        notifications.getNotificationChannel("protected-command-requests").setImportance(NotificationManager.IMPORTANCE_NONE);
        resume(settings);
        assertTrue(screenTexts(settings).contains("Completion notifications: Allowed"));
        assertTrue(screenTexts(settings).contains("Tasker authentication requests: Channel disabled"));
        // The completion channel button is hidden while that channel is allowed.
        assertFalse(screenTexts(settings).contains("Open completion notification channel"));
        tap(settings, "Open Tasker request notification channel");
        driver.follow(settings);
        assertEquals("protected-command-requests", driver.external.get(0).getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // A deleted channel differs from a blocked one: its line reads "Channel unavailable" and
        // no button to open it is offered.
        notifications.deleteNotificationChannel("protected-command-requests");
        resume(settings);
        assertTrue(screenTexts(settings).contains("Tasker authentication requests: Channel unavailable"));
        assertFalse(screenTexts(settings).contains("Open Tasker request notification channel"));
        // With notifications turned off for the whole app, the completion line reads "Disabled in
        // Android" even though its channel still exists.
        shadowOf(notifications).setNotificationsEnabled(false);
        resume(settings);
        assertTrue(screenTexts(settings).contains("Completion notifications: Disabled in Android"));
    }

    @Test
    public void changePassphraseRewrapsEveryCommand() throws VaultException {
        SettingsActivity settings = openSettings();
        // Plaintexts taken under the old passphrase, to compare after the change.
        List<String> before = commands(vault(), PASS);

        tap(settings, "Change vault passphrase");
        AlertDialog change = dialog();
        fill(change, "Current vault passphrase", PASS, "New vault passphrase", NEW_PASS, "Confirm new vault passphrase", NEW_PASS + "x");
        press(change, DialogInterface.BUTTON_POSITIVE);
        // The mismatch is reported at once, so press without waiting is enough here.
        assertEquals("Use matching, non-empty vault passphrases.", status(change));
        // Still opens with PASS, so the refused attempt wrote nothing.
        commands(vault(), PASS);

        fill(change, "Current vault passphrase", PASS, "New vault passphrase", NEW_PASS, "Confirm new vault passphrase", NEW_PASS);
        // The valid change runs in the background, so submit waits for it.
        submit(change);
        // On success the change dialog closes and a separate result dialog reports it.
        assertFalse(change.isShowing());
        assertTrue(dialogTexts().contains("Vault passphrase changed"));
        VaultData after = vault();
        // The old passphrase is refused while the new one yields the same commands in the same
        // order, so every entry was kept and still decrypts.
        assertRefused(after, PASS);
        assertEquals(before, commands(after, NEW_PASS));
    }

    @Test
    public void changePassphraseRefusesWrongOrEmptyCurrentAndWeakNewUntilAccepted() throws VaultException {
        SettingsActivity settings = openSettings();
        tap(settings, "Change vault passphrase");
        AlertDialog change = dialog();
        // An empty current passphrase is refused at once with the same message as a wrong one.
        fill(change, "Current vault passphrase", "", "New vault passphrase", NEW_PASS, "Confirm new vault passphrase", NEW_PASS);
        press(change, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Vault passphrase is incorrect.", status(change));

        fill(change, "Current vault passphrase", "Wrong-Horse-9!", "New vault passphrase", NEW_PASS, "Confirm new vault passphrase", NEW_PASS);
        // A wrong, non-empty passphrase is checked in the background; the dialog stays open for
        // another try.
        submit(change);
        assertTrue(change.isShowing());
        assertEquals("Vault passphrase is incorrect.", status(change));
        // Still opens with PASS: nothing was written.
        commands(vault(), PASS);

        // A weak new passphrase asks first: "Choose a stronger passphrase" changes nothing, "Use anyway" goes on.
        fill(change, "Current vault passphrase", PASS, "New vault passphrase", "weak", "Confirm new vault passphrase", "weak");
        press(change, DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogTexts().contains("Use a stronger vault passphrase?"));
        // The prompt's positive button is "Choose a stronger passphrase": the change dialog stays
        // with a status and the vault keeps PASS.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Choose a stronger vault passphrase.", status(change));
        commands(vault(), PASS);
        fill(change, "Current vault passphrase", PASS, "New vault passphrase", "weak", "Confirm new vault passphrase", "weak");
        press(change, DialogInterface.BUTTON_POSITIVE);
        // The negative button is "Use anyway"; the change then runs in the background, so the test
        // waits for the dialog to close.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> !change.isShowing());
        assertTrue(dialogTexts().contains("Vault passphrase changed"));
        // "weak" now unwraps the vault key.
        commands(vault(), "weak");
    }

    @Test
    public void changePassphraseTurnsBiometricUnlockOff() throws VaultException {
        SettingsActivity settings = openSettings();
        // A vault whose key is also wrapped by a biometric key (job 16 stores these fields).
        VaultData vault = vault();
        // Both fields are filled without creating any matching biometric key, so Settings reports
        // the key unavailable once it resumes.
        vault.biometricIv = "AAAAAAAAAAAAAAAA";
        vault.biometricCiphertext = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";
        // Written straight to the store; Settings sees it only after the resume below.
        new VaultStore(driver.app).saveVault(vault);
        resume(settings);
        assertTrue(screenTexts(settings).contains("Biometric unlock: Reset required — biometric key unavailable"));

        tap(settings, "Change vault passphrase");
        fill(dialog(), "Current vault passphrase", PASS, "New vault passphrase", NEW_PASS, "Confirm new vault passphrase", NEW_PASS);
        submit(dialog());
        // The change clears both biometric fields and says so in the result dialog, and the screen
        // shows "Disabled" without another resume.
        assertTrue(dialogTexts().stream().anyMatch(t -> t.contains("Biometric unlock was disabled")));
        assertNull(vault().biometricIv);
        assertNull(vault().biometricCiphertext);
        assertTrue(screenTexts(settings).contains("Biometric unlock: Disabled"));
    }

    @Test
    public void deleteAllNeedsPhraseAndPassphraseAndKeepsTheVault() throws VaultException {
        SettingsActivity settings = openSettings();
        tap(settings, "Delete all entries");
        AlertDialog delete = dialog();
        // The phrase is checked exactly: lowercase "delete all" is refused and the vault keeps its
        // single entry.
        fill(delete, "Vault passphrase", PASS, "Type DELETE ALL", "delete all");
        press(delete, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Type DELETE ALL exactly to continue.", status(delete));
        // A new vault holds one entry, so one entry remaining means nothing was removed.
        assertEquals(1, vault().entries.size());

        fill(delete, "Vault passphrase", PASS, "Type DELETE ALL", "DELETE ALL");
        submit(delete);
        // The result dialog counts the removed entries, singular for one.
        assertTrue(dialogTexts().contains("1 entry was permanently removed."));
        VaultData vault = vault();
        assertTrue(vault.entries.isEmpty());
        // Only the entries go: the vault and its key remain, and PASS still unwraps them.
        commands(vault, PASS);
        tap(settings, "Close");
        Activity main = driver.started.get(driver.started.size() - 2).get(); // the screen that opened Settings
        // On resume the main screen rereads the vault and shows its empty-state text.
        resume(main);
        assertTrue(screenTexts(main).contains("Add a protected command to begin."));
    }

    @Test
    public void dangerZoneRefusesWrongOrEmptyPassphrase() throws VaultException {
        SettingsActivity settings = openSettings();
        tap(settings, "Reset vault completely");
        AlertDialog reset = dialog();
        // An empty passphrase is refused at once, even with the right phrase.
        fill(reset, "Vault passphrase", "", "Type RESET VAULT", "RESET VAULT");
        press(reset, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Vault passphrase is incorrect.", status(reset));
        fill(reset, "Vault passphrase", "Wrong-Horse-9!", "Type RESET VAULT", "RESET VAULT");
        // A wrong passphrase with the right phrase is refused after the background check, and the
        // dialog stays open.
        submit(reset);
        assertEquals("Vault passphrase is incorrect.", status(reset));
        assertTrue(reset.isShowing());
        // Only the passphrase hint is given, so the phrase field keeps what it held.
        fill(reset, "Vault passphrase", PASS);
        press(reset, DialogInterface.BUTTON_NEGATIVE); // cancelling wipes what was typed
        assertEquals("", find(reset.getWindow().getDecorView(), EditText.class, "Vault passphrase").getText().toString());

        // Delete all applies the same passphrase check, and a refused attempt leaves the single
        // entry in place.
        tap(settings, "Delete all entries");
        AlertDialog delete = dialog();
        fill(delete, "Vault passphrase", "Wrong-Horse-9!", "Type DELETE ALL", "DELETE ALL");
        submit(delete);
        assertEquals("Vault passphrase is incorrect.", status(delete));
        assertEquals(1, vault().entries.size());
    }

    @Test
    public void resetRemovesTheVaultAndReturnsToSetup() {
        SettingsActivity settings = openSettings();
        // Marks a permission request as asked, so the test can check that reset also empties this
        // preference file.
        driver.app.getSharedPreferences("android-permission-requests", 0).edit().putBoolean("asked", true).commit();
        tap(settings, "Reset vault completely");
        AlertDialog reset = dialog();
        // The delete dialog's phrase is refused here; each dialog accepts only its own phrase.
        fill(reset, "Vault passphrase", PASS, "Type RESET VAULT", "DELETE ALL");
        press(reset, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Type RESET VAULT exactly to continue.", status(reset));
        // Still initialized, so the refusal removed nothing.
        assertTrue(new VaultStore(driver.app).isInitialized());

        fill(reset, "Vault passphrase", PASS, "Type RESET VAULT", "RESET VAULT");
        submit(reset);
        // Reset deletes the vault file from the no-backup directory and empties the
        // permission-request preferences.
        assertFalse(new File(driver.app.getNoBackupFilesDir(), "vault-state.json").exists());
        assertTrue(driver.app.getSharedPreferences("android-permission-requests", 0).getAll().isEmpty());
        assertTrue(settings.isFinishing());
        // Settings finishes and hands over to Setup, which shows the same heading as on first
        // start.
        Activity setup = driver.follow(settings);
        assertTrue(setup instanceof SetupActivity);
        assertTrue(screenTexts(setup).contains("Create your vault"));
    }
}
