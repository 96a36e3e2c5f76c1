/*
 * Drives the app through AppDriver under Robolectric to check biometric unlock end to end: turning
 * it on from setup or Settings, a failed prompt at enrolment, protection findings when the
 * Keystore reports software keys, falling back to the passphrase, running a command, turning it
 * off, and resetting after a new fingerprint is enrolled. Before each test the Keystore
 * replacement is installed and the shadowed BiometricManager says it can authenticate; after each
 * test the replacement is removed. Tests flip the reported security level or enrolment state in
 * the middle of a flow and then read the stored vault and the Keystore to check what the app
 * wrote.
 */
package app.obtavik.secure;

import static app.obtavik.secure.AppDriver.dialog;
import static app.obtavik.secure.AppDriver.dialogTexts;
import static app.obtavik.secure.AppDriver.find;
import static app.obtavik.secure.AppDriver.idle;
import static app.obtavik.secure.AppDriver.press;
import static app.obtavik.secure.AppDriver.tap;
import static app.obtavik.secure.AppDriver.type;
import static app.obtavik.secure.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.provider.Settings;
import android.security.keystore.KeyProperties;
import android.widget.EditText;

import com.termux.TermuxStandIn;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import keystore.AndroidKeyStoreStandIn;
import keystore.BiometricSensorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import unnamed.CryptoUtil;
import unnamed.TermuxIdentity;
import unnamed.VaultCrypto;
import unnamed.VaultData;
import unnamed.VaultStore;

/** Job 16: biometric unlock added, reviewed, disabled and reset in Settings; unlock in the editor and run screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BiometricSensorStandIn.class)
public class BiometricJobsTest {
    /**
     * Every vault here is created with this passphrase, so each passphrase dialog and each
     * unwrapVaultKey call is checked against it.
     */
    private static final String PASS = "Correct-Horse-9!";
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own driver,
     * with its own record of started activities and external intents.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void device() {
        // Installed before any activity runs, so the app's key generation and the helpers'
        // "AndroidKeyStore" lookups both reach the same store.
        AndroidKeyStoreStandIn.install();
        biometrics().setCanAuthenticate(true);
    }

    @After
    public void removeKeystore() {
        // Removed after each test so that the next test's install starts the Keystore again.
        AndroidKeyStoreStandIn.uninstall();
    }

    @Test
    public void addBiometricInSettingsThenEditorUnlocksThroughPrompt() throws Exception {
        // No Class 3 biometric enrolled yet: setup and Settings say so and hand off to Android's enrolment screen.
        biometrics().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        // Registers a Settings activity that handles ACTION_BIOMETRIC_ENROLL in the DEFAULT
        // category, so the app's enrolment intent resolves and the driver records it in external
        // instead of failing.
        ComponentName enrol = new ComponentName("com.android.settings", "com.android.settings.BiometricEnrollActivity");
        shadowOf(driver.app.getPackageManager()).addActivityIfNotPresent(enrol);
        IntentFilter filter = new IntentFilter(Settings.ACTION_BIOMETRIC_ENROLL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(driver.app.getPackageManager()).addIntentFilterForActivity(enrol, filter);
        // Accepting the biometric offer while nothing is enrolled brings up the "Set up" dialog
        // instead of a prompt.
        Activity setup = createVault(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogTexts().contains("Set up a Class 3 biometric"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        MainActivity main = (MainActivity) driver.follow(setup);
        SettingsActivity refused = openSettings(main);
        tap(refused, "Add Class 3 biometric");
        assertTrue(dialogTexts().contains("Set up a Class 3 biometric"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        driver.follow(refused);
        // Exactly two hand-offs are expected: one from setup and one from Settings, and both must
        // be the enrolment action.
        assertEquals(2, driver.external.size());
        for (Intent intent : driver.external) assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, intent.getAction());
        // Sending the user to enrolment must not write any wrapped key.
        assertNull(new VaultStore(driver.app).readVault().biometricIv);
        // 0 equals BiometricManager.BIOMETRIC_SUCCESS, so from here on a Class 3 biometric counts
        // as enrolled.
        biometrics().setAuthenticatorType(0);

        SettingsActivity settings = openSettings(main);
        assertEquals("Biometric unlock: Disabled", settings.biometricStatusView.getText().toString());
        tap(settings, "Add Class 3 biometric");
        // A wrong passphrase is refused and the dialog is shown again; only the right one goes on
        // to the biometric prompt.
        passphrase("Wrong-Horse-9!");
        waitFor(() -> dialogTexts().contains("Passphrase is incorrect."));
        passphrase(PASS);
        promptSucceeds();
        waitFor(() -> dialogTexts().contains("Biometric unlock enabled"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Biometric unlock: Enabled", settings.biometricStatusView.getText().toString());

        // The vault key, wrapped by the Keystore key under BIOMETRIC_INFO, is the passphrase's vault key.
        VaultData vault = new VaultStore(driver.app).readVault();
        // The key opened by the passphrase and the key opened by the Keystore wrapper must be the
        // same bytes.
        assertArrayEquals(VaultCrypto.unwrapVaultKey(vault, PASS.toCharArray()), unwrapBiometric(vault));

        // With biometrics on, opening the editor asks for the prompt rather than the passphrase,
        // and succeeding it loads the decrypted command.
        EntryActivity editor = edit(vault);
        promptSucceeds();
        waitFor(() -> editor.commandField != null);
        assertTrue(editor.commandField.getText().toString().startsWith("printf"));
    }

    @Test
    public void failedEnrolmentPromptLeavesNoWrapperOrKey() throws Exception {
        // Accepting the offer goes straight to the prompt. A lockout error there must still end
        // setup on the main screen, with no wrapper stored and no Keystore key left.
        Activity setup = createVault(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        idle();
        assertTrue(dialogTexts().contains("Biometric unlock not enabled"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(driver.follow(setup) instanceof MainActivity);
        assertWrapperAndKeyGone();
    }

    @Test
    public void findingAtEnrolmentIsReviewedAndAcknowledged() throws Exception {
        // The device keeps the key in software: two protections cannot be confirmed.
        AndroidKeyStoreStandIn.reportedSecurityLevel = KeyProperties.SECURITY_LEVEL_SOFTWARE;
        // A software-level key raises the findings dialog before the prompt; pressing positive
        // accepts the findings and lets the prompt run.
        Activity setup = createVault(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialogTexts().contains("Biometric protection not fully verified"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        promptSucceeds();
        waitFor(setup::isFinishing);
        MainActivity main = (MainActivity) driver.follow(setup);

        VaultData vault = new VaultStore(driver.app).readVault();
        // Both findings are stored as accepted, in this order: hardware authorization first, then
        // hardware backing.
        assertEquals(2, vault.acceptedPolicyDeviations.size());
        assertTrue(vault.acceptedPolicyDeviations.get(0).startsWith("hardware_authorization:"));
        assertTrue(vault.acceptedPolicyDeviations.get(1).startsWith("hardware_backing:"));
        assertEquals("Biometric unlock: Enabled — compatibility warning accepted",
                openSettings(main).biometricStatusView.getText().toString());
        // Accepted findings let the editor use the prompt.
        EntryActivity editor = edit(vault);
        promptSucceeds();
        waitFor(() -> editor.commandField != null);
    }

    @Test
    public void newFindingBlocksThePromptUntilReviewedInSettings() throws Exception {
        // Biometrics are enabled at the default level and the level is then lowered, so the
        // findings are new and have not been accepted.
        MainActivity main = vaultWithBiometric();
        AndroidKeyStoreStandIn.reportedSecurityLevel = KeyProperties.SECURITY_LEVEL_SOFTWARE;

        EntryActivity editor = edit(new VaultStore(driver.app).readVault());
        // The findings dialog appears and no prompt has started, so an unreviewed finding blocks
        // the biometric path.
        assertTrue(dialogTexts().contains("Biometric protection not fully verified"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Continuing from the findings dialog falls back to the passphrase, and its negative
        // button closes the editor.
        assertTrue(shows("You chose to authorize with the vault passphrase."));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(editor.isFinishing());

        SettingsActivity settings = openSettings(main);
        assertEquals("Biometric unlock: Enabled — protection review required", settings.biometricStatusView.getText().toString());
        // The review needs the vault passphrase; after it, the findings are stored as accepted and
        // the status line changes.
        tap(settings, "Review biometric protection");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        passphrase(PASS);
        waitFor(() -> dialogTexts().contains("Biometric protection reviewed"));
        assertEquals("Biometric unlock: Enabled — compatibility warning accepted", settings.biometricStatusView.getText().toString());
        assertEquals(2, new VaultStore(driver.app).readVault().acceptedPolicyDeviations.size());
    }

    @Test
    public void failedOrDeclinedPromptFallsBackToPassphraseAndRunUnlocksThroughPrompt() throws Exception {
        // Covers both ways the prompt can end without success, a lockout and the user pressing its
        // negative button; then a run that unlocks through the prompt.
        MainActivity main = vaultWithBiometric();
        VaultData vault = new VaultStore(driver.app).readVault();

        EntryActivity editor = edit(vault);
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        idle();
        // After a lockout the passphrase dialog opens in place of the prompt, and the right
        // passphrase still opens the editor.
        assertTrue(shows("Biometric authorization did not complete."));
        passphrase(PASS);
        waitFor(() -> editor.commandField != null);

        EntryActivity declined = edit(vault);
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // Pressing the prompt's negative button leads to the passphrase fallback message, and
        // declining that closes the editor.
        BiometricSensorStandIn.pressNegativeButton();
        idle();
        assertTrue(shows("You chose to authorize with the vault passphrase."));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());

        // A trusted Termux: the run unlocks through the prompt and hands the command off.
        TermuxStandIn.install(driver.app, "termux");
        shadowOf(driver.app).grantPermissions(TermuxStandIn.RUN_COMMAND_PERMISSION);
        // The read, change and save are done under VaultStore.LOCK so that no write from the app
        // can come between them.
        synchronized (VaultStore.LOCK) {
            vault = new VaultStore(driver.app).readVault();
            vault.trustedCertificates.addAll(TermuxIdentity.load(driver.app).certificates);
            new VaultStore(driver.app).saveVault(vault);
        }
        // Tapping the first row opens the run screen, which asks through the prompt before it
        // hands the command to the Termux RUN_COMMAND service.
        shadowOf(main.entryList).performItemClick(0);
        RunEntryActivity run = (RunEntryActivity) driver.follow(main);
        promptSucceeds();
        waitFor(() -> "Securely handing off to Termux…".contentEquals(run.statusView.getText()));
        assertEquals("com.termux.RUN_COMMAND", shadowOf(driver.app).getNextStartedService().getAction());
        // No Termux runs the script here: the handoff ends at its deadline, within this test.
        waitFor(() -> dialogTexts().contains("Command not run"));
    }

    @Test
    public void disableNeedsPassphraseAndRemovesWrapperAndKey() throws Exception {
        // Turning biometrics off asks for the passphrase. An empty entry is refused with its own
        // message, which is checked right away with no wait.
        SettingsActivity settings = openSettings(vaultWithBiometric());
        tap(settings, "Disable biometric unlock");
        passphrase("");
        assertTrue(dialogTexts().contains("Vault passphrase is incorrect."));
        passphrase(PASS);
        waitFor(() -> dialogTexts().contains("Biometric unlock disabled"));
        assertEquals("Biometric unlock: Disabled", settings.biometricStatusView.getText().toString());
        assertWrapperAndKeyGone();
    }

    @Test
    public void newEnrolmentInvalidatesKeyAndRequiresReset() throws Exception {
        MainActivity main = vaultWithBiometric();
        // Enrolling a new biometric invalidates the Keystore key, so the stored wrapper can no
        // longer be opened.
        AndroidKeyStoreStandIn.enrollNewBiometric();

        EntryActivity editor = edit(new VaultStore(driver.app).readVault());
        // The editor reports the invalidation instead of showing a prompt, and its negative button
        // closes it.
        assertTrue(shows("Android invalidated biometric unlock"));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(editor.isFinishing());

        SettingsActivity settings = openSettings(main);
        assertEquals("Biometric unlock: Reset required — enrolled biometrics changed", settings.biometricStatusView.getText().toString());
        // Resetting needs the passphrase and returns the vault to Disabled, with the wrapper and
        // the key removed.
        tap(settings, "Reset biometric unlock");
        passphrase(PASS);
        waitFor(() -> dialogTexts().contains("Biometric unlock reset"));
        assertEquals("Biometric unlock: Disabled", settings.biometricStatusView.getText().toString());
        assertWrapperAndKeyGone();
    }

    private ShadowBiometricManager biometrics() {
        // Gives the shadow of the app's own BiometricManager, so its setters change what the app
        // reads when it checks enrolment.
        return Shadow.extract(driver.app.getSystemService(BiometricManager.class));
    }

    /** Creates the vault through setup and answers its "Vault created" offer of biometric unlock. */
    private Activity createVault(int offer) {
        // offer is the button pressed on the "Vault created" dialog: positive accepts biometric
        // unlock, negative declines it.
        return driver.createVault(PASS, offer);
    }

    /** A vault whose setup added biometric unlock through the prompt. */
    private MainActivity vaultWithBiometric() {
        Activity setup = createVault(DialogInterface.BUTTON_POSITIVE);
        promptSucceeds();
        waitFor(setup::isFinishing);
        return (MainActivity) driver.follow(setup);
    }

    private SettingsActivity openSettings(Activity main) {
        // The tap starts SettingsActivity; follow returns the activity that main started.
        tap(main, "Settings");
        return (SettingsActivity) driver.follow(main);
    }

    /** Opens the editor for the first command, as its long-press "Edit" does. */
    private EntryActivity edit(VaultData vault) {
        // Uses entry 0, so the vault must already hold at least one command, as a newly created
        // vault does here.
        return (EntryActivity) driver.start(new Intent(driver.app, EntryActivity.class).putExtra("entry_id", vault.entries.get(0).id));
    }

    private static boolean shows(String start) {
        // Matches on the start of the text, because these dialogs add more text after the fixed
        // opening.
        return dialogTexts().stream().anyMatch(text -> text.startsWith(start));
    }

    private static void promptSucceeds() {
        // The app shows the prompt asynchronously, so the wait comes before succeeding it; idle
        // then runs the callbacks the success posts.
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
    }

    /** Types into the shown passphrase dialog and presses its positive button. */
    private static void passphrase(String value) {
        AlertDialog shown = dialog();
        // Looks up the EditText labelled "Vault passphrase" in the dialog's own view tree.
        find(shown.getWindow().getDecorView(), EditText.class, "Vault passphrase").setText(value);
        press(shown, DialogInterface.BUTTON_POSITIVE);
    }

    private void assertWrapperAndKeyGone() throws Exception {
        VaultData vault = new VaultStore(driver.app).readVault();
        assertNull(vault.biometricIv);
        assertNull(vault.biometricCiphertext);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // A size of 0 means no key alias is left in the Keystore.
        assertEquals(0, keyStore.size());
    }

    /**
     * Opens the biometric wrapper without a prompt so that its contents can be compared: AES-GCM
     * with a 128-bit tag, the stored base64 IV, and BIOMETRIC_INFO as associated data. A different
     * AAD would make doFinal fail the tag check. The first alias is taken as the only key.
     */
    private static byte[] unwrapBiometric(VaultData vault) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(keyStore.aliases().nextElement(), null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, CryptoUtil.base64Decode(vault.biometricIv)));
        cipher.updateAAD(VaultCrypto.BIOMETRIC_INFO);
        return cipher.doFinal(CryptoUtil.base64Decode(vault.biometricCiphertext));
    }
}
