/*
 * Collects a new vault passphrase on first run and passes it to a background thread, or goes
 * straight to MainActivity when a vault already exists. onCreate builds two passphrase fields and
 * a create button whose ViewClickDispatcher gets this activity and code 4. startSetup disables the
 * button and runs an ActionRunnable on a thread named vault-setup-kdf. passwordBytes and kdfTask
 * are wiped and nulled on selection reset, in clearSecretsAndLaunch and in onDestroy.
 * launchMainActivity ends setup by starting MainActivity with CLEAR_TOP and finishing.
 */
package app.obtavik.secure;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;

import unnamed.ViewClickDispatcher;
import unnamed.BiometricPolicyTask;
import unnamed.VaultStore;
import unnamed.SelectionBaseActivity;
import unnamed.UiStyles;
import unnamed.CryptoUtil;
import unnamed.ActionRunnable;
import unnamed.PassphraseField;

/** First-run vault creation. */
public final class SetupActivity extends SelectionBaseActivity {
    public EditText passphraseInput;
    public EditText confirmInput;
    public TextView statusView;
    public Button createButton;
    public byte[] passwordBytes;
    public BiometricPolicyTask kdfTask;

    @Override public final void onSelectionReset() {
        // finish() is called first, then the secret held by kdfTask and passwordBytes are wiped
        // and both references dropped.
        finish();
        if (kdfTask != null) {
            kdfTask.wipeSecret();
            kdfTask = null;
        }
        CryptoUtil.wipe(passwordBytes);
        passwordBytes = null;
    }

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        // An existing vault skips setup.
        if (new VaultStore(this).isInitialized()) {
            launchMainActivity(false);
            return;
        }

        ScrollView scroll = new ScrollView(this);
        LinearLayout layout = UiStyles.createFormLayout(this);
        scroll.addView(layout);

        layout.addView(UiStyles.createTitleView(this, "Create your vault"), UiStyles.matchWidthLayoutParams());
        TextView explanation = UiStyles.createTextView(this,
                "Your vault passphrase cryptographically protects the key that encrypts every command. It is not just an app lock. There is no recovery if you forget it.",
                15, UiStyles.COLOR_TEXT_MUTED);
        layout.addView(explanation, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 8);
        TextView biometricExplanation = UiStyles.createTextView(this,
                "Optional biometric unlock protects another encrypted copy of the vault key with an Android Keystore key. Termux Vault requests and checks Class 3, hardware-backed protection before enabling it, and explains any protection it cannot confirm. The decrypted key is held only briefly in memory after successful biometric authentication. Android device credentials and Class 2 biometrics are never accepted for this key.",
                14, UiStyles.COLOR_TEXT_MUTED);
        layout.addView(biometricExplanation, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 18);

        PassphraseField passphraseField = new PassphraseField(this, "Vault passphrase");
        PassphraseField confirmField = new PassphraseField(this, "Confirm vault passphrase");
        passphraseInput = passphraseField.passphraseInput;
        confirmInput = confirmField.passphraseInput;
        layout.addView(passphraseField, UiStyles.matchWidthLayoutParams());
        layout.addView(confirmField, UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 8);
        layout.addView(UiStyles.createTextView(this,
                "Use a unique passphrase of 12 or more characters that includes uppercase and lowercase letters, a number, and a symbol. Weaker passphrases are allowed, but provide less protection.", 13,
                UiStyles.COLOR_TEXT_MUTED), UiStyles.matchWidthLayoutParams());
        UiStyles.addSpacer(layout, 16);

        createButton = UiStyles.createButton(this, "Create vault");
        layout.addView(createButton, UiStyles.matchWidthLayoutParams());
        // The status text starts in the error colour; startSetup switches it to the muted colour
        // for its progress message.
        statusView = UiStyles.createTextView(this, "", 13, UiStyles.COLOR_ERROR);
        layout.addView(statusView, UiStyles.matchWidthLayoutParams());
        createButton.setOnClickListener(new ViewClickDispatcher(this, 4));

        setContentView(scroll);
    }

    public final void startSetup(char[] passphrase) {
        // If the activity is going away, the passphrase is zero-filled and nothing starts.
        if (isFinishing() || isDestroyed()) {
            Arrays.fill(passphrase, '\0');
            return;
        }
        // Disabling the button first means a second tap cannot start a second creation thread; the
        // passphrase array passes to the ActionRunnable.
        createButton.setEnabled(false);
        statusView.setTextColor(UiStyles.COLOR_TEXT_MUTED);
        statusView.setText("Hardening the vault…");
        Thread vaultCreationThread = new Thread(
                new ActionRunnable(this, passphrase, 6), "vault-setup-kdf");
        vaultCreationThread.start();
    }

    public final void clearSecretsAndLaunch(boolean openBiometricSettings) {
        // Runs the same secret cleanup as onSelectionReset before leaving; openBiometricSettings
        // is passed on unchanged.
        if (kdfTask != null) {
            kdfTask.wipeSecret();
            kdfTask = null;
        }
        CryptoUtil.wipe(passwordBytes);
        passwordBytes = null;
        launchMainActivity(openBiometricSettings);
    }

    public final void launchMainActivity(boolean openBiometricSettings) {
        // When isActive is false, neither the intent nor finish happens.
        if (!isActive()) {
            return;
        }
        // A true value adds the boolean OPEN_BIOMETRIC_SETTINGS extra. Both variants use
        // FLAG_ACTIVITY_CLEAR_TOP, and the finish afterwards keeps setup off the back stack.
        Intent mainApp = openBiometricSettings
                ? new Intent(this, MainActivity.class)
                        .putExtra("app.obtavik.secure.extra.OPEN_BIOMETRIC_SETTINGS", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                : new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainApp);
        finish();
    }

    @Override public final void onDestroy() {
        if (kdfTask != null) {
            kdfTask.wipeSecret();
            kdfTask = null;
        }
        CryptoUtil.wipe(passwordBytes);
        passwordBytes = null;
        // Sensitive text is cleared through UiStyles before super.onDestroy; the null checks cover
        // the early return in onCreate, where the inputs are never created.
        if (passphraseInput != null) {
            UiStyles.clearSensitiveText(passphraseInput);
        }
        if (confirmInput != null) {
            UiStyles.clearSensitiveText(confirmInput);
        }
        super.onDestroy();
    }
}
