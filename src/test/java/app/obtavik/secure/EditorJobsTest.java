/*
 * Drives the main screen and the command editor under Robolectric to check adding, editing and
 * deleting commands, and reads the saved vault to confirm what was written and that it decrypts.
 * Each test creates a vault with the passphrase and declines biometrics, so every unlock goes
 * through the passphrase dialog. openEditor and back replay Android's lifecycle order around the
 * editor, so the main screen reloads its list when it resumes. rename writes to the vault directly
 * to show that an unlock or a save becomes invalid once the vault has changed underneath it.
 */
package app.obtavik.secure;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static app.obtavik.secure.AppDriver.dialog;
import static app.obtavik.secure.AppDriver.dialogTexts;
import static app.obtavik.secure.AppDriver.find;
import static app.obtavik.secure.AppDriver.idle;
import static app.obtavik.secure.AppDriver.press;
import static app.obtavik.secure.AppDriver.screenTexts;
import static app.obtavik.secure.AppDriver.tap;
import static app.obtavik.secure.AppDriver.type;
import static app.obtavik.secure.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.CommandEntry;
import unnamed.VaultCrypto;
import unnamed.VaultData;
import unnamed.VaultStore;

/** Jobs 5, 6 and 7: add, edit and delete a command from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {
    private static final String PASS = "Correct-Horse-9!";
    /**
     * A new driver is created for each test instance; its started list is what controller
     * searches.
     */
    private final AppDriver driver = new AppDriver();

    @Test
    public void addCommandThroughPlusStoresAnEncryptedEntryAndListsIt() throws Exception {
        // A new vault holds one sample command, so an added command becomes entry 1.
        MainActivity main = mainWithVault();
        EntryActivity editor = openEditor(main, () -> tap(main, "+"));
        assertTrue(dialogTexts().contains("Create a protected command"));
        unlock(editor, PASS);
        assertTrue(screenTexts(editor).contains("New command"));
        assertEquals("", editor.titleField.getText().toString());

        String command = "cd ~/photos\nrsync -a . backup:/photos\n";
        type(editor, "Title", "Backup photos");
        // Category position 3 is saved as the icon "cloud", as checked below.
        editor.categorySpinner.setSelection(3);
        type(editor, "Termux command", command);
        // performClick toggles each box from unchecked to checked; the notify box is left alone
        // and must stay false.
        editor.pauseAfterRunBox.performClick();
        editor.hideOutputBox.performClick();
        tap(editor, "Save command");
        assertTrue(editor.isFinishing());

        VaultData vault = vault();
        assertEquals(2, vault.entries.size());
        CommandEntry saved = vault.entries.get(1);
        assertEquals("Backup photos", saved.title);
        assertEquals("cloud", saved.icon);
        assertTrue(saved.pauseAfterRun && saved.hideTerminalOutput && !saved.notifyWhenFinished);
        // The command is stored encrypted; decrypting it with the passphrase's vault key gives
        // back the exact text, newlines included.
        assertEquals(command, decrypt(vault, saved));
        // Only after the main screen restarts and resumes does it list the new title.
        back(main, editor);
        assertTrue(screenTexts(main).contains("Backup photos"));
    }

    @Test
    public void editShowsTheDecryptedEntryAndSavesChangesUnderTheSameId() throws Exception {
        MainActivity main = mainWithVault();
        VaultData before = vault();
        CommandEntry sample = before.entries.get(0);
        // Menu item 1 of row 0 opens the editor for that entry.
        EntryActivity editor = openEditor(main, () -> choose(main, 0, 1));
        assertTrue(dialogTexts().contains("Edit protected command: " + sample.title));
        unlock(editor, PASS);
        assertTrue(screenTexts(editor).contains("Edit command"));
        assertEquals(sample.title, editor.titleField.getText().toString());
        assertEquals(decrypt(before, sample), editor.commandField.getText().toString());
        assertEquals(0, editor.categorySpinner.getSelectedItemPosition());
        assertEquals(sample.pauseAfterRun, editor.pauseAfterRunBox.isChecked());
        assertEquals(sample.notifyWhenFinished, editor.notifyWhenFinishedBox.isChecked());
        assertEquals(sample.hideTerminalOutput, editor.hideOutputBox.isChecked());

        type(editor, "Title", "Greeting");
        // Category position 5 is saved as the icon "lightning".
        editor.categorySpinner.setSelection(5);
        type(editor, "Termux command", "echo changed");
        editor.pauseAfterRunBox.setChecked(true);
        editor.notifyWhenFinishedBox.setChecked(true);
        editor.hideOutputBox.setChecked(false);
        tap(editor, "Save command");
        assertTrue(editor.isFinishing());

        VaultData after = vault();
        assertEquals(1, after.entries.size());
        CommandEntry changed = after.entries.get(0);
        // The same id and an entry count of 1 show the edit replaced the entry rather than adding
        // one.
        assertEquals(sample.id, changed.id);
        assertEquals("Greeting", changed.title);
        assertEquals("lightning", changed.icon);
        assertTrue(changed.pauseAfterRun && changed.notifyWhenFinished && !changed.hideTerminalOutput);
        assertEquals("echo changed", decrypt(after, changed));
        back(main, editor);
        assertTrue(screenTexts(main).contains("Greeting"));
    }

    @Test
    public void deleteAfterConfirmationAndAuthorizationRemovesOnlyThatEntry() throws Exception {
        MainActivity main = mainWithVault("Second");
        VaultData before = vault();
        assertEquals(2, before.entries.size());
        // Menu item 2 asks for delete confirmation; the first time it is declined and both entries
        // stay.
        choose(main, 0, 2);
        press(dialog(), BUTTON_NEGATIVE);
        assertEquals(2, vault().entries.size());
        choose(main, 0, 2);
        assertTrue(dialogTexts().contains("Delete protected command?"));
        press(dialog(), BUTTON_POSITIVE);
        assertTrue(dialogTexts().contains("Delete protected command: " + before.entries.get(0).title));
        AlertDialog authorize = dialog();
        find(authorize.getWindow().getDecorView(), EditText.class, "Vault passphrase").setText(PASS);
        press(authorize, BUTTON_POSITIVE);
        // The delete runs after the authorize dialog closes, so the test waits for the dialog to
        // go before reading the vault.
        waitFor(() -> !authorize.isShowing());

        VaultData after = vault();
        assertEquals(1, after.entries.size());
        assertEquals(before.entries.get(1).id, after.entries.get(0).id);
        // The main screen's in-memory list drops the entry without a back step.
        assertEquals(1, main.entries.size());
        assertFalse(screenTexts(main).contains(before.entries.get(0).title));
        assertTrue(screenTexts(main).contains("Second"));
    }

    @Test
    public void wrongPassphraseIsRefusedAndTheUserMayRetryOrCancel() throws Exception {
        MainActivity main = mainWithVault();
        EntryActivity editor = openEditor(main, () -> tap(main, "+"));
        AlertDialog prompt = dialog();
        // Empty and wrong passphrases are both refused; the prompt stays open with OK enabled and
        // the editor form is not built.
        unlock(editor, "");
        assertTrue(dialogTexts().contains("Passphrase is incorrect."));
        unlock(editor, "Wrong-Horse-9!");
        assertTrue(prompt.isShowing() && prompt.getButton(BUTTON_POSITIVE).isEnabled());
        assertTrue(dialogTexts().contains("Passphrase is incorrect."));
        assertNull(editor.commandField);
        unlock(editor, PASS);
        assertFalse(prompt.isShowing());
        assertTrue(screenTexts(editor).contains("New command"));

        // Cancel ends the unlock and closes the editor; nothing is written.
        editor.finish();
        back(main, editor);
        String before = vault().toJson().toString();
        EntryActivity second = openEditor(main, () -> tap(main, "+"));
        press(dialog(), BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
        // Cancelling the prompt leaves vaultKey null and the vault JSON byte for byte unchanged.
        assertNull(second.vaultKey);
        assertEquals(before, vault().toJson().toString());
    }

    @Test
    public void saveRefusesBlankTitleAndEmptyCommandThenSavesOnceFixed() throws Exception {
        MainActivity main = mainWithVault();
        EntryActivity editor = openEditor(main, () -> tap(main, "+"));
        unlock(editor, PASS);
        String before = vault().toJson().toString();
        type(editor, "Termux command", "ls");
        // An empty title and an all-space title are both refused, so the title is checked after
        // trimming.
        for (String title : new String[] {"", "   "}) {
            type(editor, "Title", title);
            tap(editor, "Save command");
            assertTrue(dialogTexts().contains("Use a title of 1 to 80 characters."));
            press(dialog(), BUTTON_POSITIVE);
        }
        // This padded title passes the length check and is saved trimmed as "Listing".
        type(editor, "Title", "  Listing  ");
        type(editor, "Termux command", "");
        tap(editor, "Save command");
        assertTrue(dialogTexts().contains("Command must be between 1 byte and 256 KiB"));
        press(dialog(), BUTTON_POSITIVE);
        // After both refusals the editor stays open and the vault is unchanged.
        assertFalse(editor.isFinishing());
        assertEquals(before, vault().toJson().toString());

        // The refusals keep the unlock: the corrected form saves without a new passphrase.
        type(editor, "Termux command", "ls -la");
        tap(editor, "Save command");
        assertTrue(editor.isFinishing());
        VaultData vault = vault();
        assertEquals("Listing", vault.entries.get(1).title);
        assertEquals("ls -la", decrypt(vault, vault.entries.get(1)));
    }

    @Test
    public void aVaultChangeAfterThePromptOrAfterTheUnlockIsRefused() throws Exception {
        MainActivity main = mainWithVault("Second");
        // Changed while the passphrase prompt is open: the unlock expires and Close ends the editor.
        EntryActivity editor = openEditor(main, () -> choose(main, 1, 1));
        // Renaming entry 0 while the prompt for entry 1 is open changes the vault, so the unlock
        // that follows is refused as expired.
        rename(0, "Changed elsewhere");
        unlock(editor, PASS);
        assertTrue(dialogTexts().contains(
                "Authorization expired because the vault changed. Close this prompt and try the action again."));
        press(dialog(), BUTTON_NEGATIVE);
        assertTrue(editor.isFinishing());
        assertNull(editor.commandField);

        // Changed after the unlock: Save is refused and the other change stays.
        back(main, editor);
        EntryActivity second = openEditor(main, () -> choose(main, 1, 1));
        unlock(second, PASS);
        // This change comes after the unlock, so the save is refused, the editor stays open and
        // neither entry's title is overwritten.
        rename(0, "Changed again");
        type(second, "Title", "Renamed");
        tap(second, "Save command");
        assertTrue(dialogTexts().contains("The vault changed after authorization. Review the current state and try again."));
        assertFalse(second.isFinishing());
        VaultData vault = vault();
        assertEquals("Changed again", vault.entries.get(0).title);
        assertEquals("Second", vault.entries.get(1).title);
    }

    // ---- helpers ----

    /** Creates the vault through the setup screen (plus entries titled extra) and returns the main screen. */
    private MainActivity mainWithVault(String... extra) throws Exception {
        // The negative button declines biometric unlock, so later unlocks use the passphrase.
        Activity setup = driver.createVault(PASS, BUTTON_NEGATIVE);
        if (extra.length > 0) {
            VaultStore store = new VaultStore(driver.app);
            VaultData vault = store.readVault();
            byte[] key = VaultCrypto.unwrapVaultKey(vault, PASS.toCharArray());
            for (String title : extra) {
                // Extra entries are written straight to the vault before the main screen is
                // followed, so its list includes them.
                vault.entries.add(VaultCrypto.newEntry(key, title, "key", "true".toCharArray(), false, false, false));
            }
            store.saveVault(vault);
        }
        return (MainActivity) driver.follow(setup);
    }

    /** Runs the action that starts the editor; the main screen pauses and stops as on a device. */
    private EntryActivity openEditor(MainActivity main, Runnable action) {
        action.run();
        // main is paused before the editor is followed and stopped after it, matching the order
        // Android uses when one activity starts another.
        controller(main).pause();
        EntryActivity editor = (EntryActivity) driver.follow(main);
        controller(main).stop();
        return editor;
    }

    /** Long-presses the row at position and picks item from the menu. */
    private static void choose(MainActivity main, int position, int item) {
        // The long-press listener is called directly, with no view and with the position also used
        // as the row id.
        main.entryList.getOnItemLongClickListener().onItemLongClick(main.entryList, null, position, position);
        idle();
        // Picks the item from the menu dialog that the long press opened.
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    private static void unlock(EntryActivity editor, String passphrase) {
        AlertDialog prompt = dialog();
        find(prompt.getWindow().getDecorView(), EditText.class, "Vault passphrase").setText(passphrase);
        press(prompt, BUTTON_POSITIVE);
        // The wait ends either when the editor has unlocked and built its form, or when the
        // "Unlocking…" text is gone after a refusal.
        waitFor(() -> editor.commandField != null || !dialogTexts().contains("Unlocking\u2026"));
    }

    private void rename(int index, String title) throws Exception {
        // Writes through VaultStore outside the editor, the way a change from elsewhere in the app
        // would.
        VaultStore store = new VaultStore(driver.app);
        VaultData vault = store.readVault();
        vault.entries.get(index).title = title;
        store.saveVault(vault);
    }

    /** Returns from the finished editor to the main screen, in Android's order. */
    private void back(MainActivity main, Activity editor) {
        // The editor is paused first, main is restarted and resumed, and only then is the editor
        // stopped and destroyed.
        ActivityController<? extends Activity> top = controller(editor);
        top.pause();
        controller(main).restart().resume();
        top.stop().destroy();
        idle();
    }

    private ActivityController<? extends Activity> controller(Activity activity) {
        // get throws if the activity was not started through the driver.
        return driver.started.stream().filter(c -> c.get() == activity).findFirst().get();
    }

    private VaultData vault() throws Exception {
        return new VaultStore(driver.app).readVault();
    }

    private static String decrypt(VaultData vault, CommandEntry entry) throws Exception {
        // Unwraps the vault key again from the passphrase on each call, so the check does not rely
        // on any key the app holds.
        byte[] key = VaultCrypto.unwrapVaultKey(vault, PASS.toCharArray());
        return new String(VaultCrypto.decryptCommand(entry, key), StandardCharsets.UTF_8);
    }
}
