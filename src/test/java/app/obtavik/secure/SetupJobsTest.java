/*
 * Checks first start and vault creation through the app's own entry points. Calling
 * driver.app.onCreate runs application start-up over a request store filled beforehand, and
 * driver.launch followed by driver.follow reaches the setup screen. Creation is driven through
 * typed fields and the status view; the written file is then reread with VaultStore, and its key
 * and first entry are decrypted with VaultCrypto to prove the vault opens.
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
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.CryptoUtil;
import unnamed.VaultCrypto;
import unnamed.VaultData;
import unnamed.VaultException;
import unnamed.VaultStore;

/** Jobs 1 and 2: first start and vault creation. */
@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {
    private final AppDriver driver = new AppDriver();

    @Test
    public void firstStartCreatesChannelsPrunesRequestsAndOpensSetup() {
        SharedPreferences requests = driver.app.getSharedPreferences("completion-requests", 0);
        // Two entries that start-up must drop: a 32-character key holding text that is not a
        // record, and a short key holding an int.
        requests.edit().putString("0123456789abcdef0123456789abcdef", "not a record").putInt("short", 1).commit();
        // The next process start runs VaultApplication.onCreate over the stored requests.
        driver.app.onCreate();
        assertTrue(requests.getAll().isEmpty());

        NotificationManager notifications = driver.app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("protected-command-requests"));
        assertNotNull(notifications.getNotificationChannel("protected-command-completions"));

        // follow returns the screen the launched activity went on to, which on a device without a
        // vault is Setup.
        Activity shown = driver.follow(driver.launch());
        assertTrue(shown instanceof SetupActivity);
        assertTrue(screenTexts(shown).contains("Create your vault"));
    }

    @Test
    public void createVaultRefusesBadInputAndWritesAVaultThatUnwraps() throws VaultException {
        Activity setup = driver.follow(driver.launch());
        TextView status = ((SetupActivity) setup).statusView;

        tap(setup, "Create vault");
        // Empty fields are refused with the mismatch message, and so are two differing passphrases
        // below.
        assertEquals("Use matching, non-empty passphrases.", status.getText().toString());
        type(setup, "Vault passphrase", "Correct-Horse-9!");
        type(setup, "Confirm vault passphrase", "Correct-Horse-8!");
        tap(setup, "Create vault");
        assertEquals("Use matching, non-empty passphrases.", status.getText().toString());

        // A weak passphrase asks first; choosing a stronger one creates nothing.
        type(setup, "Vault passphrase", "short");
        type(setup, "Confirm vault passphrase", "short");
        tap(setup, "Create vault");
        assertTrue(dialogTexts().contains("Use a stronger vault passphrase?"));
        // Positive on the prompt means choosing a stronger one: the status says so and no vault is
        // written.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Choose a stronger vault passphrase.", status.getText().toString());
        assertFalse(new VaultStore(driver.app).isInitialized());

        type(setup, "Vault passphrase", "Correct-Horse-9!");
        type(setup, "Confirm vault passphrase", "Correct-Horse-9!");
        tap(setup, "Create vault");
        // Creation runs in the background; waitFor polls until the status reads "Vault created.".
        waitFor(() -> "Vault created.".contentEquals(status.getText()));
        assertTrue(dialogTexts().contains("Vault created"));
        // Dismisses the result dialog before following to the main screen.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);

        File file = new File(driver.app.getNoBackupFilesDir(), "vault-state.json");
        assertTrue(file.isFile());
        VaultData vault = new VaultStore(driver.app).readVault();
        byte[] key = VaultCrypto.unwrapVaultKey(vault, "Correct-Horse-9!".toCharArray());
        // The unwrapped key is 32 bytes, and the first entry decrypts to a command that starts
        // with "printf".
        assertEquals(32, key.length);
        byte[] sample = VaultCrypto.decryptCommand(vault.entries.get(0), key);
        assertTrue(new String(sample).startsWith("printf"));

        Activity main = driver.follow(setup);
        assertTrue(main instanceof MainActivity);
        // The main screen lists the first entry's title.
        assertTrue(screenTexts(main).contains(vault.entries.get(0).title));
    }
}
