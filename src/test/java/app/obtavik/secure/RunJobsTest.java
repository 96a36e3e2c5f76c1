package app.obtavik.secure;

import static app.obtavik.secure.AppDriver.dialog;
import static app.obtavik.secure.AppDriver.dialogTexts;
import static app.obtavik.secure.AppDriver.find;
import static app.obtavik.secure.AppDriver.idle;
import static app.obtavik.secure.AppDriver.press;
import static app.obtavik.secure.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.EditText;

import com.termux.TermuxStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import unnamed.BiometricPolicyTask;
import unnamed.CommandEntry;
import unnamed.TermuxIdentity;
import unnamed.VaultCrypto;
import unnamed.VaultData;
import unnamed.VaultStore;

/** Jobs 10 and 11: run a command through Termux, and the completion notice. */
@RunWith(RobolectricTestRunner.class)
public class RunJobsTest {
    /**
     * Wraps the vault key in vaultWith and is typed by unlock, so both use this one value.
     */
    private static final String PASSPHRASE = "Correct-Horse-9!";
    private final AppDriver driver = new AppDriver();
    /**
     * The shadow records each posted notification; completionText and the counts read from it.
     */
    private final NotificationManager notifications = driver.app.getSystemService(NotificationManager.class);
    private final ShadowNotificationManager posted = shadowOf(notifications);

    /** A vault (through the app's own classes) holding one command; Termux installed, trusted or not. */
    private String vaultWith(String command, boolean notify, boolean trusted) throws Exception {
        TermuxStandIn.install(driver.app, "Termux");
        // createVault returns the vault in first and its raw key in second; the key encrypts the
        // entry, whose middle flag asks for a completion notice.
        BiometricPolicyTask created = VaultCrypto.createVault(PASSPHRASE.toCharArray());
        VaultData vault = (VaultData) created.first;
        CommandEntry entry = VaultCrypto.newEntry((byte[]) created.second, "Job", "terminal", command.toCharArray(), false, notify, false);
        vault.entries.add(entry);
        if (trusted) vault.trustedCertificates.addAll(TermuxIdentity.load(driver.app).certificates);
        // Writes this as the app's vault without going through the setup screen.
        new VaultStore(driver.app).initializeVault(vault);
        return entry.id;
    }

    private void grant(String... permissions) {
        shadowOf(driver.app).grantPermissions(permissions);
    }

    private RunEntryActivity start(String entryId) {
        // As the list, the widget and the automation notification start it.
        return (RunEntryActivity) driver.start(RunEntryActivity.createLaunchIntent(driver.app, entryId));
    }

    /** Types the passphrase into the unlock dialog and waits until the app asks Termux to run. */
    private Intent unlock() {
        find(dialog().getWindow().getDecorView(), EditText.class, "Vault passphrase").setText(PASSPHRASE);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The handoff happens after the unlock call returns, so this waits until a service start
        // is recorded and then takes it off the queue; a second call would wait for the next one.
        waitFor(() -> shadowOf(driver.app).peekNextStartedService() != null);
        return shadowOf(driver.app).getNextStartedService();
    }

    private String completionText() {
        // Exactly one notification must be posted.
        assertEquals(1, posted.size());
        Notification notification = posted.getAllNotifications().get(0);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void runHandsTheStoredMultiLineCommandToTermux() throws Exception {
        String id = vaultWith("printf '%s\\n' one > \"$HOME/out\"\necho two >> \"$HOME/out\"", false, true);
        grant(TermuxStandIn.RUN_COMMAND_PERMISSION);
        RunEntryActivity run = start(id);
        // runCommand executes the intent the app sent; the activity finishes once the run is
        // handed over.
        TermuxStandIn.Session termux = TermuxStandIn.runCommand(driver.app, unlock());
        assertEquals("one\ntwo\n", Files.readString(new File(termux.home, "out").toPath()));
        waitFor(run::isFinishing);
    }

    @Test
    public void invalidBashSyntaxIsAnsweredInvalidAndReported() throws Exception {
        // A valid first line followed by broken syntax; the missing out file shows the script was
        // rejected before any line ran.
        String id = vaultWith("echo start > \"$HOME/out\"\nif then (", false, true);
        grant(TermuxStandIn.RUN_COMMAND_PERMISSION);
        RunEntryActivity run = start(id);
        TermuxStandIn.Session termux = TermuxStandIn.runCommand(driver.app, unlock());
        assertTrue(termux.output.contains("Protected command rejected: invalid Bash syntax."));
        assertFalse(new File(termux.home, "out").exists());
        waitFor(() -> dialogTexts().contains("Command not run"));
        assertTrue(dialogTexts().contains("The command has invalid Bash syntax."));
        // The activity stays open to show the failure.
        assertFalse(run.isFinishing());
    }

    @Test
    public void aHandoffTermuxNeverTakesEndsAfter12Seconds() throws Exception {
        String id = vaultWith("true", false, true);
        grant(TermuxStandIn.RUN_COMMAND_PERMISSION);
        RunEntryActivity run = start(id);
        // Unlocks but never passes the intent to runCommand, so Termux never answers.
        unlock();
        long handedOff = System.nanoTime();
        // The entry stays locked while the handoff waits for Termux.
        assertTrue(start(id).isFinishing());
        waitFor(() -> dialogTexts().contains("Command not run"));
        // 10_000_000_000 ns is 10 s; the failure must not come early.
        assertTrue(System.nanoTime() - handedOff > 10_000_000_000L);
        assertTrue(dialogTexts().stream().anyMatch(t -> t.startsWith("Termux did not complete the one-time handoff within 12 seconds.")));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(run.isFinishing());
        // Other activities may have been started too; they are skipped until the app details
        // settings screen, opened for the Termux package.
        Intent opened;
        do opened = shadowOf(driver.app).getNextStartedActivity();
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(opened.getAction()));
        assertEquals("package:com.termux", opened.getDataString());
    }

    @Test
    public void withoutThePermissionTheAppAsksThenShowsItsDialog() throws Exception {
        String id = vaultWith("true", false, true);
        RunEntryActivity first = start(id);
        // Without the permission, the status says so and a request goes out with code 2401.
        assertEquals("Termux permission required", first.statusView.getText().toString());
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        assertEquals(2401, request.requestCode);
        // Denied: the app then shows its own dialog, and Cancel closes the run.
        first.onRequestPermissionsResult(2401, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(dialogTexts().contains("Termux permission required"));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());

        // Later runs go straight to the dialog; "Request again" asks, and once granted the run goes on.
        shadowOf(driver.app.getPackageManager()).setShouldShowRequestPermissionRationale(TermuxStandIn.RUN_COMMAND_PERMISSION, true);
        // With Android reporting that a rationale is due, the second run makes no request on its
        // own.
        RunEntryActivity second = start(id);
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertTrue(dialogTexts().contains("Termux permission required"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        request = shadowOf(second).getLastRequestedPermission();
        // Granted before the result is delivered, so the app's own permission check also passes.
        grant(TermuxStandIn.RUN_COMMAND_PERMISSION);
        second.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        // The run goes on to its confirmation prompt.
        assertTrue(dialogTexts().contains("Run protected command: Job"));
    }

    @Test
    public void untrustedOrChangedTermuxGetsTheTrustPromptNotARun() throws Exception {
        String id = vaultWith("true", false, false);
        grant(TermuxStandIn.RUN_COMMAND_PERMISSION);
        RunEntryActivity run = start(id);
        // With nothing trusted, a trust prompt comes before any run.
        assertTrue(dialogTexts().contains("Trust Termux installation"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Accepting joins trust and run into one passphrase prompt.
        assertTrue(dialogTexts().contains("Trust this Termux identity and run protected command: Job"));
        TermuxStandIn.runCommand(driver.app, unlock());
        waitFor(run::isFinishing);
        // Afterwards the vault trusts exactly the installed certificates.
        assertEquals(TermuxIdentity.load(driver.app).certificates, new VaultStore(driver.app).readVault().trustedCertificates);

        // Reinstalling with another signer leaves the stored trust not matching.
        TermuxStandIn.install(driver.app, "someone else");
        RunEntryActivity changed = start(id);
        assertTrue(dialogTexts().contains("Termux identity changed"));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(changed.isFinishing());
        // Cancel at the changed-identity dialog finishes with no service started.
        assertNull(shadowOf(driver.app).peekNextStartedService());
    }

    @Test
    public void badEntryIdsCloseAndASecondPreparationIsRefused() throws Exception {
        String id = vaultWith("true", false, true);
        grant(TermuxStandIn.RUN_COMMAND_PERMISSION);
        // No entry id at all closes at once.
        assertTrue(driver.start(new Intent(driver.app, RunEntryActivity.class)).isFinishing());
        // A malformed id closes at once.
        assertTrue(start("not-an-id").isFinishing());
        // A well-formed id that matches no entry gets a dialog instead.
        start("00000000-0000-4000-8000-000000000000");
        assertTrue(dialogTexts().contains("Entry no longer exists"));

        RunEntryActivity first = start(id);
        // The same entry started again while the first still waits for its passphrase is refused
        // with a toast.
        RunEntryActivity second = start(id);
        assertTrue(second.isFinishing());
        assertEquals("This command is already being prepared.", ShadowToast.getTextOfLatestToast());
        assertFalse(first.isFinishing());
        // Cancelling the first unlock frees the entry again.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());
        // After that Cancel, a new start is accepted.
        assertFalse(start(id).isFinishing());
    }

    @Test
    public void notifyWhenFinishedPostsTheCompletionOnce() throws Exception {
        String id = vaultWith("true", true, true);
        grant(TermuxStandIn.RUN_COMMAND_PERMISSION, Manifest.permission.POST_NOTIFICATIONS);
        start(id);
        TermuxStandIn.runCommand(driver.app, unlock());
        assertEquals("All commands completed successfully — tap to open Termux", completionText());

        // The same broadcast again posts nothing.
        Intent finished = shadowOf(driver.app).getBroadcastIntents().get(shadowOf(driver.app).getBroadcastIntents().size() - 1);
        assertEquals(driver.app.getPackageName() + ".COMMAND_FINISHED", finished.getAction());
        notifications.cancelAll();
        driver.app.sendBroadcast(finished);
        idle();
        assertEquals(0, posted.size());
    }

    @Test
    public void aWrongTokenPostsNothingAndAFailingLineIsReported() throws Exception {
        String id = vaultWith("false\necho after", true, true);
        grant(TermuxStandIn.RUN_COMMAND_PERMISSION, Manifest.permission.POST_NOTIFICATIONS);
        start(id);
        Intent service = unlock();
        // $5 of the script is the run id; a broadcast for it with another token is refused.
        String runId = service.getStringArrayExtra("com.termux.RUN_COMMAND_ARGUMENTS")[10];
        // Sent straight to CompletionReceiver with the real run id and status 0, but with a token
        // other than the one handed to Termux.
        driver.app.sendBroadcast(new Intent(driver.app.getPackageName() + ".COMMAND_FINISHED")
                .setClass(driver.app, CompletionReceiver.class)
                .putExtra("run_id", runId).putExtra("token", "0".repeat(64)).putExtra("status", 0));
        idle();
        assertEquals(0, posted.size());

        // The real intent then runs; its first line fails, so the notice reports a failure even
        // though the last line succeeds.
        TermuxStandIn.runCommand(driver.app, service);
        assertEquals("At least one line in this command failed — tap to open Termux", completionText());
    }
}
