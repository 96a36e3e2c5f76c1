/*
 * Robolectric tests for backups made and read through BackupActivity, reached from the main
 * screen's Settings. They cover an encrypted export imported into a second vault, a readable JSON
 * export, refusal of broken text, and the export's passphrase checks. vaultWithTwoCommands adds a
 * second entry through VaultCrypto and VaultStore. contents writes each entry as a
 * title|icon|flags|command string, so imports are checked for order, settings and exact command
 * text. secondVault deletes the state file and makes a new vault whose own sample entry comes
 * first, so imported entries land at positions 1 and 2.
 */
package app.obtavik.secure;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static app.obtavik.secure.AppDriver.dialog;
import static app.obtavik.secure.AppDriver.dialogTexts;
import static app.obtavik.secure.AppDriver.find;
import static app.obtavik.secure.AppDriver.press;
import static app.obtavik.secure.AppDriver.screenTexts;
import static app.obtavik.secure.AppDriver.tap;
import static app.obtavik.secure.AppDriver.type;
import static app.obtavik.secure.AppDriver.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.CommandEntry;
import unnamed.SecretBag;
import unnamed.SecureEditText;
import unnamed.VaultBackupCodec;
import unnamed.VaultCrypto;
import unnamed.VaultData;
import unnamed.VaultStore;

/** Jobs 17, 18 and 19: encrypted export, readable export, import into another vault. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    private static final String PASS = "Correct-Horse-9!";
    private static final String PASS_B = "Second-Vault-7$";
    private static final String BACKUP_PASS = "Backup-Pass-42!";
    /**
     * Error text shown for any backup that cannot be parsed or checked.
     */
    private static final String BAD = "Backup data is invalid";
    private final AppDriver driver = new AppDriver();
    /** Main screen of the vault made by vaultWithTwoCommands, if any. */
    private Activity main;

    @Test
    public void encryptedExportIsImportedIntoANewVault() throws Exception {
        List<String> original = vaultWithTwoCommands();
        Activity export = open(newMain(), "Export encrypted backup");
        type(export, "Vault passphrase", PASS);
        type(export, "New backup passphrase", BACKUP_PASS);
        // A confirmation that differs by one character is refused at once, so the message is
        // checked right after the tap with no wait.
        type(export, "Confirm backup passphrase", "Backup-Pass-43!");
        tap(export, "Create encrypted backup");
        assertTrue(screenTexts(export).contains("Use matching, non-empty backup passphrases."));

        type(export, "Vault passphrase", PASS);
        type(export, "New backup passphrase", BACKUP_PASS);
        type(export, "Confirm backup passphrase", BACKUP_PASS);
        tap(export, "Create encrypted backup");
        // Export runs in the background; the finished result is labelled Encrypted backup.
        waitFor(() -> screenTexts(export).contains("Encrypted backup"));
        // The first SecureEditText on the screen holds the backup text.
        String text = find(export, SecureEditText.class, null).getText().toString();
        assertTrue(text.startsWith("OBTAVIK-ENCRYPTED-BACKUP-V1:"));
        // The text starts with the encrypted-format prefix, and the sample title must not appear
        // in plain text.
        assertFalse(text.contains("Hello"));
        tap(export, "Copy backup text");
        // Copy backup text places the same text on the system clipboard as its first clip item.
        String copied = driver.app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(text, copied);

        Activity importer = open(secondVault(), "Import backup");
        // The second vault's own sample entry is read before the import, to show it stays
        // untouched.
        CommandEntry existing = new VaultStore(driver.app).readVault().entries.get(0);
        type(importer, "Paste backup text", copied);
        tap(importer, "Review backup");
        AlertDialog prompt = dialog();
        // A wrong backup passphrase keeps the prompt open with an error, so the same prompt is
        // tried again with the right one.
        typeIn(prompt, "Backup passphrase", "Backup-Pass-41!");
        press(prompt, BUTTON_POSITIVE);
        waitFor(() -> dialogTexts().contains("Backup passphrase is incorrect or the encrypted backup is damaged"));
        typeIn(prompt, "Backup passphrase", BACKUP_PASS);
        press(prompt, BUTTON_POSITIVE);
        authorizeImport("Import 2 entries?");

        List<String> now = contents(PASS_B);
        // The two imported entries follow the kept one in their original order and match field for
        // field, commands included.
        assertEquals(original, now.subList(1, 3));
        CommandEntry kept = new VaultStore(driver.app).readVault().entries.get(0);
        // Id and both ciphertexts are unchanged, so the existing entry was not rewritten.
        assertEquals(existing.id, kept.id);
        assertEquals(existing.commandCiphertext, kept.commandCiphertext);
        assertEquals(existing.dekCiphertext, kept.dekCiphertext);
    }

    @Test
    public void readableExportHoldsEveryCommandAndIsImportedIntoANewVault() throws Exception {
        List<String> original = vaultWithTwoCommands();
        Activity export = open(newMain(), "Export unprotected readable backup");
        // With the vault passphrase field empty, the readable export is refused.
        tap(export, "I understand — create readable backup");
        assertTrue(screenTexts(export).contains("Vault passphrase is incorrect."));
        type(export, "Vault passphrase", PASS);
        tap(export, "I understand — create readable backup");
        waitFor(() -> screenTexts(export).contains("Unprotected readable backup"));
        String json = find(export, SecureEditText.class, null).getText().toString();

        JSONObject backup = new JSONObject(json);
        assertEquals("termux-vault-plaintext-backup", backup.getString("format"));
        JSONArray entries = backup.getJSONArray("entries");
        List<String> read = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            // Built in the same title|icon|flags|command shape as contents, so the two lists
            // compare directly.
            read.add(e.getString("title") + "|" + e.getString("icon") + "|" + e.getBoolean("pause_after_run")
                    + e.getBoolean("notify_when_finished") + e.getBoolean("hide_terminal_output") + "|" + e.getString("command"));
        }
        assertEquals(original, read);

        Activity importer = open(secondVault(), "Import backup");
        type(importer, "Paste backup text", json);
        tap(importer, "Review backup");
        authorizeImport("Import 2 entries?");
        assertEquals(original, contents(PASS_B).subList(1, 3));
    }

    @Test
    public void importRefusesBrokenTextAndCancelKeepsTheVault() throws Exception {
        Activity importer = open(newMain(), "Import backup");
        // The vault state file is read before and after the steps, to show that a cancelled import
        // changes nothing.
        File file = new File(driver.app.getNoBackupFilesDir(), "vault-state.json");
        byte[] before = Files.readAllBytes(file.toPath());

        tap(importer, "Review backup");
        assertTrue(screenTexts(importer).contains("Paste a backup first."));
        String entry = "{\"title\":\"T\",\"icon\":\"%s\",\"command\":\"ls\",\"pause_after_run\":false,"
                + "\"notify_when_finished\":false,\"hide_terminal_output\":false}";
        String valid = "{\"format\":\"termux-vault-plaintext-backup\",\"version\":1,\"protection\":\"none\",\"entries\":["
                + String.format(entry, "terminal") + "]}";
        // Three broken texts: JSON cut short, an icon key the import refuses, and version 2; each
        // must show the error.
        for (String broken : new String[] {valid.substring(0, valid.length() - 1), valid.replace("\"terminal\"", "\"rocket\""),
                valid.replace("\"version\":1", "\"version\":2")}) {
            type(importer, "Paste backup text", broken);
            tap(importer, "Review backup");
            waitFor(() -> screenTexts(importer).contains(BAD));
        }
        // Encrypted text whose container is not one the export writes.
        type(importer, "Paste backup text", "OBTAVIK-ENCRYPTED-BACKUP-V1:QUJDRA");
        tap(importer, "Review backup");
        // Text with the encrypted prefix asks for a passphrase first; a container the export never
        // writes is reported only after a passphrase is entered.
        AlertDialog prompt = dialog();
        typeIn(prompt, "Backup passphrase", BACKUP_PASS);
        press(prompt, BUTTON_POSITIVE);
        waitFor(() -> dialogTexts().contains(BAD));
        // The negative button closes the passphrase prompt.
        press(prompt, BUTTON_NEGATIVE);

        type(importer, "Paste backup text", valid);
        tap(importer, "Review backup");
        // The valid text reaches the review dialog counting one entry; declining it must leave the
        // file identical byte for byte.
        waitFor(() -> dialogTexts().contains("Import 1 entry?"));
        press(dialog(), BUTTON_NEGATIVE);
        assertArrayEquals(before, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void exportRefusesWrongVaultOrWeakPassphraseAndCanUseTheVaultPassphrase() throws Exception {
        Activity export = open(newMain(), "Export encrypted backup");
        // A wrong vault passphrase is found in the background, so the message is waited for.
        type(export, "Vault passphrase", "Wrong-Horse-9!");
        type(export, "New backup passphrase", BACKUP_PASS);
        type(export, "Confirm backup passphrase", BACKUP_PASS);
        tap(export, "Create encrypted backup");
        waitFor(() -> screenTexts(export).contains("Vault passphrase is incorrect."));

        type(export, "Vault passphrase", PASS);
        // A weak but matching backup passphrase asks for confirmation; the positive answer sends
        // the user back to choose a stronger one.
        type(export, "New backup passphrase", "weak");
        type(export, "Confirm backup passphrase", "weak");
        tap(export, "Create encrypted backup");
        assertTrue(dialogTexts().contains("Use a stronger backup passphrase?"));
        press(dialog(), BUTTON_POSITIVE);
        assertTrue(screenTexts(export).contains("Choose a stronger backup passphrase."));

        type(export, "Vault passphrase", PASS);
        // This option hides the new-passphrase fields, so their parent container turns GONE, and
        // the export uses the vault passphrase.
        tap(export, "Use the vault passphrase");
        assertEquals(View.GONE, ((View) find(export, EditText.class, "New backup passphrase").getParent()).getVisibility());
        tap(export, "Create encrypted backup");
        waitFor(() -> screenTexts(export).contains("Encrypted backup"));
        char[] text = find(export, SecureEditText.class, null).getText().toString().toCharArray();
        // Parsing with the vault passphrase shows the export was encrypted under it; this vault
        // holds only the sample entry.
        SecretBag read = VaultBackupCodec.parseBackup(text, PASS.toCharArray());
        assertEquals("Hello world", read.items.get(0).title);
        assertEquals(1, read.items.size());
    }

    /** Creates the vault through SetupActivity and returns the main screen. */
    private Activity newVault(String passphrase) {
        return driver.createVault(passphrase);
    }

    private Activity newMain() {
        // Reuses the vault from vaultWithTwoCommands when a test made one, so the export sees both
        // entries.
        return main != null ? main : newVault(PASS);
    }

    /** A vault holding the sample entry and one more; returns their decrypted descriptions. */
    private List<String> vaultWithTwoCommands() throws Exception {
        main = newVault(PASS);
        VaultStore store = new VaultStore(driver.app);
        VaultData vault = store.readVault();
        // The vault key, unwrapped with the passphrase, encrypts the new entry; saving writes it
        // after the sample.
        byte[] key = VaultCrypto.unwrapVaultKey(vault, PASS.toCharArray());
        vault.entries.add(VaultCrypto.newEntry(key, "Backup home", "sync",
                "tar czf ~/h.tgz ~ && echo \"done \\ ok\"\n\tprintf 'é ✓'".toCharArray(), false, true, true));
        store.saveVault(vault);
        return contents(PASS);
    }

    /** The vault is removed, a new one is created with another passphrase; returns its main screen. */
    private Activity secondVault() {
        main = null;
        // delete must succeed, so a missing state file fails the test at this point.
        assertTrue(new File(driver.app.getNoBackupFilesDir(), "vault-state.json").delete());
        return newVault(PASS_B);
    }

    private Activity open(Activity mainScreen, String button) {
        // Settings and then the backup screen are both reached through follow; the last activity
        // must be BackupActivity.
        tap(mainScreen, "Settings");
        Activity settings = driver.follow(mainScreen);
        tap(settings, button);
        Activity backup = driver.follow(settings);
        assertTrue(backup instanceof BackupActivity);
        return backup;
    }

    private static void typeIn(AlertDialog dialog, String hint, String value) {
        // Dialog fields live in the dialog's own window, which the activity-based find does not
        // search.
        find(dialog.getWindow().getDecorView(), EditText.class, hint).setText(value);
    }

    /** Confirms the review dialog and authorizes with the second vault's passphrase. */
    private static void authorizeImport(String review) {
        // After the review is confirmed, a second dialog asks for the target vault's passphrase
        // before anything is written.
        waitFor(() -> dialogTexts().contains(review));
        press(dialog(), BUTTON_POSITIVE);
        AlertDialog unlock = dialog();
        typeIn(unlock, "Vault passphrase", PASS_B);
        press(unlock, BUTTON_POSITIVE);
        waitFor(() -> dialogTexts().contains("Import complete"));
    }

    private List<String> contents(String passphrase) throws Exception {
        VaultData vault = new VaultStore(driver.app).readVault();
        // Commands are decrypted and read as UTF-8, so the non-ASCII text compares exactly.
        byte[] key = VaultCrypto.unwrapVaultKey(vault, passphrase.toCharArray());
        List<String> out = new ArrayList<>();
        for (CommandEntry e : vault.entries) {
            out.add(e.title + "|" + e.icon + "|" + e.pauseAfterRun + e.notifyWhenFinished + e.hideTerminalOutput
                    + "|" + new String(VaultCrypto.decryptCommand(e, key), UTF_8));
        }
        return out;
    }
}
