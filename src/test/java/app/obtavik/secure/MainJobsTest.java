package app.obtavik.secure;

import static app.obtavik.secure.AppDriver.dialog;
import static app.obtavik.secure.AppDriver.dialogTexts;
import static app.obtavik.secure.AppDriver.idle;
import static app.obtavik.secure.AppDriver.press;
import static app.obtavik.secure.AppDriver.tap;
import static app.obtavik.secure.AppDriver.texts;
import static app.obtavik.secure.AppDriver.type;
import static app.obtavik.secure.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.termux.TermuxStandIn;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.CommandEntry;
import unnamed.CryptoUtil;
import unnamed.VaultCrypto;
import unnamed.VaultData;
import unnamed.VaultStore;

/** Jobs 3, 4, 8 and 9: main screen, Termux trust, reorder and Tasker ID. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    /**
     * The one passphrase for every vault here: createVault sets it on the setup screen,
     * addCommands unwraps the key with it, and unlock types it into the prompts.
     */
    private static final String PASS = "Correct-Horse-9!";
    /**
     * JUnit makes a new instance for each test, so each test gets its own driver, app and list of
     * started activities.
     */
    private final AppDriver driver = new AppDriver();

    /** Creates the vault through the setup screen and returns the main screen it leads to. */
    private MainActivity createVault() {
        return (MainActivity) driver.createVault(PASS);
    }

    /**
     * Pauses and resumes the most recently started activity, as returning to the app would, so
     * that changes made behind the screen's back (vault writes, Termux installs) are picked up;
     * idle then runs what that posted to the main looper.
     */
    private void resume() {
        driver.started.get(driver.started.size() - 1).pause().resume();
        idle();
    }

    private static String status(MainActivity main) {
        return main.statusText.getText().toString();
    }

    /** Titles shown by the list's rows, each prefixed by its icon. */
    private static List<String> rows(MainActivity main) {
        // Each row is built fresh from the adapter with no recycled view; texts returns the row's
        // strings in view order, so index 0 is the icon and 1 the title, giving e.g. ">_ Hello
        // world".
        List<String> out = new ArrayList<>();
        for (int i = 0; i < main.entryAdapter.getCount(); i++) {
            List<String> row = texts(main.entryAdapter.getView(i, null, main.entryList));
            out.add(row.get(0) + " " + row.get(1));
        }
        return out;
    }

    /**
     * Reads the file through a new store each time, so the result is what the app last saved, not
     * anything the screen holds in memory.
     */
    private VaultData vault() throws Exception {
        return new VaultStore(driver.app).readVault();
    }

    private void save(VaultData vault) throws Exception {
        new VaultStore(driver.app).saveVault(vault);
    }

    private static String fingerprint(String signer) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(TermuxStandIn.certificate(signer).toByteArray());
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02X", b & 0xFF));
        return hex.toString();
    }

    /** Appends commands to the vault, encrypted under its key. */
    private void addCommands(String... titleAndIcon) throws Exception {
        // Arguments come in title and icon pairs; an odd count fails on titleAndIcon[i + 1]. Every
        // new entry gets the same command and all three flags false, and the unwrapped key is
        // wiped once the entries are made, before the vault is written.
        VaultData vault = vault();
        byte[] key = VaultCrypto.unwrapVaultKey(vault, PASS.toCharArray());
        for (int i = 0; i < titleAndIcon.length; i += 2) {
            vault.entries.add(VaultCrypto.newEntry(key, titleAndIcon[i], titleAndIcon[i + 1], "echo hi".toCharArray(), false, false, false));
        }
        CryptoUtil.wipe(key);
        save(vault);
    }

    /**
     * The last permission request answered. answer requires a different request each time, so a
     * prompt that is not issued again fails the test; it is set back to null when a new activity
     * starts.
     */
    private ShadowActivity.PermissionsRequest answered;

    /** Android answers the one outstanding request: the user declines it. */
    private void answer(MainActivity main, String permission, int expectedCode) {
        // Checks that the latest request is new and carries the expected code and permission, then
        // feeds a denial back as Android would.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertNotSame(answered, request);
        assertEquals(expectedCode, request.requestCode);
        assertEquals(permission, request.requestedPermissions[0]);
        answered = request;
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
    }

    @Test
    public void job3MainScreenListsCommandsPanelAndPromptsInOrder() throws Exception {
        TermuxStandIn.install(driver.app, "termux");
        MainActivity main = createVault();
        // Before any trust is stored, an installed Termux shows as untrusted, and the vault made
        // through setup already holds one command.
        assertEquals("Termux installed — identity not trusted yet", status(main));
        assertEquals(List.of(">_ Hello world"), rows(main));

        // The prompts come one at a time: notifications, then Termux, then the setup guide.
        answer(main, Manifest.permission.POST_NOTIFICATIONS, 2402);
        // The Termux permission is asked only after the notification answer, under its own request
        // code.
        answer(main, TermuxStandIn.RUN_COMMAND_PERMISSION, 2401);
        assertTrue(dialogTexts().contains("Prepare Termux"));
        // The guide is a dialog, not a request, so the last request is still the one just
        // answered.
        assertSame(answered, shadowOf(main).getLastRequestedPermission());
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // Declining the guide and resuming must not bring any prompt back.
        resume();
        assertSame(answered, shadowOf(main).getLastRequestedPermission());

        // Written straight to the vault file; the list shows them only after resume, after the
        // existing entry and in vault order, with cloud drawn as ☁ and server as ▣.
        addCommands("Backup", "cloud", "Deploy", "server");
        resume();
        assertEquals(List.of(">_ Hello world", "☁ Backup", "▣ Deploy"), rows(main));
        assertEquals(View.GONE, main.emptyText.getVisibility());

        // The harmless mistake: checking the identity without Termux installed.
        TermuxStandIn.uninstall(driver.app);
        resume();
        assertEquals("Termux is not installed in this Android profile", status(main));
        // With Termux missing, Retry answers with a dialog asking to install it.
        tap(main, "Retry");
        assertTrue(dialogTexts().contains("Install Termux in this Android profile first."));
    }

    /** Types into the open passphrase dialog and presses Unlock. */
    private static void unlock(String passphrase) {
        // Expects the passphrase dialog to be the current one, fills its field and presses Unlock;
        // the dialog can stay open when the passphrase is refused.
        AlertDialog prompt = dialog();
        assertTrue(dialogTexts().contains("Vault passphrase"));
        AppDriver.find(prompt.getWindow().getDecorView(), EditText.class, "Vault passphrase").setText(passphrase);
        press(prompt, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Inserts a colon after each pair of characters except the last pair, the form the dialogs
     * show: "AB12CD" becomes "AB:12:CD", because the lookahead blocks a colon before the end.
     */
    private static String colons(String hex) {
        return hex.replaceAll("(..)(?!$)", "$1:");
    }

    @Test
    public void job4TrustStoresSignerDetailsShowItAndUntrustClearsIt() throws Exception {
        TermuxStandIn.install(driver.app, "termux");
        MainActivity main = createVault();
        tap(main, "Trust");
        assertTrue(dialogTexts().contains("Trust Termux installation"));
        String prompt = String.join("\n", dialogTexts());
        // The prompt shows the installed signer's fingerprint with colons, while the vault stores
        // it without them.
        assertTrue(prompt, prompt.contains(colons(fingerprint("termux"))));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // The harmless mistake: an empty passphrase is refused and the prompt stays open.
        unlock("");
        // The same prompt stays open, so the next unlock finds it again.
        assertTrue(dialogTexts().contains("Passphrase is incorrect."));
        unlock(PASS);
        // Trust is saved after the unlock call returns, so the status is polled until it changes.
        waitFor(() -> "Termux identity verified".equals(status(main)));
        assertEquals(List.of(fingerprint("termux")), vault().trustedCertificates);

        tap(main, "Details");
        assertTrue(dialogTexts().contains("Verified Termux identity"));
        assertTrue(String.join("\n", dialogTexts()).contains(colons(fingerprint("termux"))));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        tap(main, "Untrust");
        assertTrue(dialogTexts().contains("Untrust Termux?"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Removing trust needs the passphrase too.
        assertTrue(dialogTexts().contains("Remove trust from Termux"));
        unlock(PASS);
        waitFor(() -> "Termux installed — identity not trusted yet".equals(status(main)));
        assertTrue(vault().trustedCertificates.isEmpty());
        // With no trust stored, the Untrust button is hidden.
        assertEquals(View.GONE, main.untrustButton.getVisibility());
    }

    /**
     * Sends a built drag event straight to the list at x 10 and the given y, with localState as
     * the dragged command's id, then idles so any reorder is drawn.
     */
    private static void drag(MainActivity main, int action, Object localState, float y) {
        main.entryList.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setLocalState(localState).setX(10).setY(y).build());
        idle();
    }

    /**
     * Vertical centre of a laid-out child: top 120 and bottom 240 give 180. Child indexes match
     * adapter positions only while the list is scrolled to its top.
     */
    private static float rowY(MainActivity main, int position) {
        View row = main.entryList.getChildAt(position);
        return (row.getTop() + row.getBottom()) / 2f;
    }

    private static List<String> titles(VaultData vault) {
        List<String> out = new ArrayList<>();
        for (CommandEntry entry : vault.entries) out.add(entry.title);
        return out;
    }

    @Test
    public void job8DragMovesACommandSavesTheOrderAndKeepsItAfterRecreation() throws Exception {
        MainActivity main = createVault();
        addCommands("Backup", "cloud", "Deploy", "server");
        resume();
        // The first entry, "Hello world", is the one dragged.
        String id = vault().entries.get(0).id;

        // The harmless mistake: a drag that carries no command (text from elsewhere) is refused.
        assertFalse(main.entryList.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).build()));

        // Long-pressing the handle starts a drag with the command's id; Android then sends the events.
        View handle = ((ViewGroup) main.entryList.getChildAt(0)).getChildAt(2);
        // The drag handle is the row's third child.
        handle.performLongClick();
        // The pointer over the centre of the second row should place the command second.
        float y = rowY(main, 1);
        drag(main, DragEvent.ACTION_DRAG_STARTED, id, 0);
        drag(main, DragEvent.ACTION_DRAG_LOCATION, id, y);
        // The list reorders live while the pointer moves, before any drop.
        assertEquals(List.of("☁ Backup", ">_ Hello world", "▣ Deploy"), rows(main));
        drag(main, DragEvent.ACTION_DROP, id, y);
        drag(main, DragEvent.ACTION_DRAG_ENDED, id, y);
        // The saved order is checked only once the screen reports the drag over.
        waitFor(() -> !main.dragInProgress);
        assertEquals(List.of("Backup", "Hello world", "Deploy"), titles(vault()));

        // recreate builds a new activity, which must read the saved order back from the vault.
        MainActivity recreated = (MainActivity) driver.started.get(driver.started.size() - 1).recreate().get();
        idle();
        assertNotSame(main, recreated);
        assertEquals(List.of("☁ Backup", ">_ Hello world", "▣ Deploy"), rows(recreated));
    }

    /**
     * Depth-first walk in child order, so the buttons come back in layout order: action, package,
     * extra.
     */
    private static List<Button> copyButtons(View root) {
        List<Button> out = new ArrayList<>();
        if (root instanceof Button && "Copy".contentEquals(((Button) root).getText())) out.add((Button) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(copyButtons(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /**
     * Text of the first item of the current clip; fails if nothing has been copied.
     */
    private String clipboard() {
        return driver.app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void job9TaskerIdShowsActionPackageAndEntryIdWithCopyButtons() throws Exception {
        MainActivity main = createVault();
        String id = vault().entries.get(0).id;
        // Long-pressing the first row opens a menu titled with the command.
        main.entryList.getOnItemLongClickListener().onItemLongClick(main.entryList, main.entryList.getChildAt(0), 0, 0);
        idle();
        assertTrue(dialogTexts().contains("Hello world"));
        // The fourth menu item opens the Tasker fields.
        dialog().getListView().performItemClick(null, 3, 3);
        idle();

        String pkg = driver.app.getPackageName();
        List<String> shown = dialogTexts();
        // The dialog lists the action (package plus .RUN_ENTRY), the package, and the extra as
        // key:value with the entry id.
        assertTrue(shown.toString(), shown.containsAll(List.of("Tasker fields", pkg + ".RUN_ENTRY", pkg, "entry_id:" + id)));
        List<Button> copy = copyButtons(dialog().getWindow().getDecorView());
        // One copy button per field.
        assertEquals(3, copy.size());
        copy.get(0).performClick();
        assertEquals(pkg + ".RUN_ENTRY", clipboard());
        copy.get(1).performClick();
        assertEquals(pkg, clipboard());
        copy.get(2).performClick();
        assertEquals("entry_id:" + id, clipboard());
        // Each copy shows a toast; only the last one is checked.
        assertEquals("Extra copied", ShadowToast.getTextOfLatestToast());
        // The action and package reach the app's automation receiver.
        List<ResolveInfo> receivers = driver.app.getPackageManager().queryBroadcastReceivers(new Intent(pkg + ".RUN_ENTRY").setPackage(pkg), 0);
        assertEquals(AutomationReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // The positive button copies all three fields at once, one per line.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Action: " + pkg + ".RUN_ENTRY\nPackage: " + pkg + "\nExtra: entry_id:" + id, clipboard());
    }

    // Rules and branches under the jobs.

    private void trust(String... signers) throws Exception {
        VaultData vault = vault();
        vault.trustedCertificates.clear();
        for (String signer : signers) vault.trustedCertificates.add(fingerprint(signer));
        save(vault);
    }

    @Test
    public void panelFollowsTheTrustedListAndTheInstalledSigner() throws Exception {
        TermuxStandIn.install(driver.app, "termux");
        MainActivity main = createVault();
        VaultData vault = vault();
        // A title with terminal colour escapes, a tab, a zero-width space and a trailing newline
        // must show as plain "Hello world", in the row and in the long-press menu.
        vault.entries.get(0).title = "\u001b[31mHello\u001b[0m\t\u200bworld\n";
        save(vault);
        trust("termux");
        resume();
        assertEquals("Termux identity verified", status(main));
        assertEquals(List.of(">_ Hello world"), rows(main));
        // The listener is called with a null view and must work from the position alone.
        main.entryList.getOnItemLongClickListener().onItemLongClick(main.entryList, null, 0, 0);
        assertTrue(dialogTexts().contains("Hello world"));
        dialog().cancel();
        // Untrust asks first; Cancel keeps the trust.
        tap(main, "Untrust");
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(fingerprint("termux")), vault().trustedCertificates);

        // An update signed by someone else blocks execution; Review names the new signer, Cancel keeps the old trust.
        TermuxStandIn.install(driver.app, "someone else");
        // The old fingerprint stays trusted while another signer is installed, so execution is
        // blocked.
        resume();
        assertEquals("Termux identity changed — execution blocked", status(main));
        tap(main, "Review");
        assertTrue(dialogTexts().contains("Termux identity changed"));
        assertTrue(String.join("\n", dialogTexts()).contains(colons(fingerprint("someone else"))));
        // Cancel leaves the stored fingerprint as it was.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(fingerprint("termux")), vault().trustedCertificates);

        // Without Termux, a stored trust can still be removed.
        TermuxStandIn.uninstall(driver.app);
        resume();
        assertEquals("Termux is not installed in this Android profile", status(main));
        // Stored trust is kept when Termux disappears, so Untrust is still offered.
        assertEquals(View.VISIBLE, main.untrustButton.getVisibility());

        vault = vault();
        // With no entries, the empty-list hint shows in place of rows.
        vault.entries.clear();
        save(vault);
        resume();
        assertEquals(View.VISIBLE, main.emptyText.getVisibility());
        assertEquals("Add a protected command to begin.", main.emptyText.getText().toString());
        assertEquals(0, main.entryList.getCount());
    }

    @Test
    public void trustIsNotStoredWhenTermuxChangesDuringAuthorization() throws Exception {
        TermuxStandIn.install(driver.app, "termux");
        MainActivity main = createVault();
        tap(main, "Trust");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Another signer is installed after Trust is confirmed but before the passphrase is given,
        // so what is installed at save time differs from what was shown.
        TermuxStandIn.install(driver.app, "someone else");
        unlock(PASS);
        waitFor(() -> dialogTexts().contains("Termux trust could not be saved."));
        assertTrue(vault().trustedCertificates.isEmpty());
    }

    @Test
    public void promptsAreAskedOnceAndTheGuideOpensTheFaq() throws Exception {
        MainActivity main = createVault();
        // Without Termux there is no Termux permission to ask for.
        answer(main, Manifest.permission.POST_NOTIFICATIONS, 2402);
        // With no Termux request to make, the guide follows the notification answer directly.
        assertTrue(dialogTexts().contains("Prepare Termux"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // follow returns the activity the main screen started: the FAQ, opened at the Termux
        // section.
        Activity faq = driver.follow(main);
        assertTrue(faq instanceof AboutActivity);
        assertEquals("prepare-termux", faq.getIntent().getStringExtra("app.obtavik.secure.extra.FAQ_SECTION"));

        // After a restart nothing already asked is asked again; Termux installed later is asked for.
        TermuxStandIn.install(driver.app, "termux");
        // Clears the recorded dialogs so dialog() sees only what the restarted screens show.
        ShadowDialog.reset();
        MainActivity restarted = (MainActivity) driver.start(new Intent(driver.app, MainActivity.class));
        // The new activity has no answered request yet.
        answered = null;
        // Notifications and the guide were already asked, so only the Termux request, possible now
        // that Termux is installed, comes.
        answer(restarted, TermuxStandIn.RUN_COMMAND_PERMISSION, 2401);
        restarted = (MainActivity) driver.start(new Intent(driver.app, MainActivity.class));
        // A third start asks for nothing and shows no dialog, since each prompt has now been
        // answered once.
        assertNull(shadowOf(restarted).getLastRequestedPermission());
        assertNull(dialog());
    }

    @Test
    public void dragWithoutDropRestoresTheOrderAndAFailedSaveReloadsTheVault() throws Exception {
        MainActivity main = createVault();
        addCommands("Backup", "cloud", "Deploy", "server");
        resume();
        List<String> ids = new ArrayList<>();
        for (CommandEntry entry : vault().entries) ids.add(entry.id);

        // Started and moved over the second row but ended without a drop: the list returns to its
        // saved order.
        drag(main, DragEvent.ACTION_DRAG_STARTED, ids.get(0), 0);
        drag(main, DragEvent.ACTION_DRAG_LOCATION, ids.get(0), rowY(main, 1));
        drag(main, DragEvent.ACTION_DRAG_ENDED, ids.get(0), 0);
        assertEquals(List.of(">_ Hello world", "☁ Backup", "▣ Deploy"), rows(main));

        // A pointer above the list moves the command to the top.
        drag(main, DragEvent.ACTION_DRAG_STARTED, ids.get(2), 0);
        // A y of -5 lies above the first row, so the third command moves to the top.
        drag(main, DragEvent.ACTION_DRAG_LOCATION, ids.get(2), -5);
        assertEquals(List.of("▣ Deploy", ">_ Hello world", "☁ Backup"), rows(main));
        // The vault changes before the drop: the order is not saved and the list shows the vault.
        VaultData vault = vault();
        // Removes the second stored entry, Backup, behind the screen's back while the drag is
        // still open.
        vault.entries.remove(1);
        save(vault);
        drag(main, DragEvent.ACTION_DROP, ids.get(2), -5);
        drag(main, DragEvent.ACTION_DRAG_ENDED, ids.get(2), -5);
        waitFor(() -> !main.dragInProgress);
        // After the vault changed under it, the drop reports a failure, and both the list and the
        // file show the two remaining entries in stored order.
        assertTrue(dialogTexts().contains("Command order could not be saved."));
        assertEquals(List.of(">_ Hello world", "▣ Deploy"), rows(main));
        assertEquals(List.of("Hello world", "Deploy"), titles(vault()));
    }
}
