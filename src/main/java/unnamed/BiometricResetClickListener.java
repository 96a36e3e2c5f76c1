/*
 * Click handler that takes the vault passphrase from a dialog field and starts a background
 * PassphraseWorker to remove biometric unlock. The reset flag changes the busy text, the thread
 * name and the flag handed to the worker.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.obtavik.secure.SettingsActivity;

import java.security.SecureRandom;
import java.util.Arrays;

public final class BiometricResetClickListener implements View.OnClickListener {
    public final EditText passphraseInput;
    public final TextView statusView;
    public final AlertDialog dialog;
    public final SettingsActivity activity;
    public final boolean reset;

    public BiometricResetClickListener(AlertDialog dialog, EditText passphraseInput, TextView statusView, SettingsActivity activity, boolean reset) {
        this.activity = activity;
        this.passphraseInput = passphraseInput;
        this.statusView = statusView;
        this.dialog = dialog;
        this.reset = reset;
    }

    @Override
    public final void onClick(View view) {
        char[] passphrase = UiStyles.getSensitiveChars(passphraseInput);
        // The field is cleared before the empty check, so the typed text is gone from the view on
        // every path.
        UiStyles.clearSensitiveText(passphraseInput);
        if (passphrase.length == 0) {
            SecureRandom random = CryptoUtil.RANDOM;
            Arrays.fill(passphrase, '\0');
            statusView.setText("Vault passphrase is incorrect.");
            return;
        }
        // An empty passphrase returns above without setting busy or starting a thread; from here
        // on, the worker zeroes the array in its finally block.
        activity.busy = true;
        String status = reset ? "Resetting…" : "Disabling…";
        SettingsActivity.setDialogBusy(dialog, statusView, status);
        Thread thread = new Thread(new PassphraseWorker(activity, passphrase, dialog, statusView, reset),
                reset ? "vault-biometric-reset" : "vault-biometric-remove");
        thread.start();
    }
}
