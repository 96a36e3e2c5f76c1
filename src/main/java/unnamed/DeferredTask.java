/*
 * Runnable with three modes. Modes 0 and 1 refocus a passphrase field after being posted. Any
 * other mode checks that the biometric key still reports the findings the caller expects, rewrites
 * the vault when there are findings, and hands the outcome to an ActionRunnable through
 * runOnUiThread. That default mode zeroes the given vault bytes in its finally block and reports
 * either null or a VaultException.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.RadioButton;

import app.obtavik.secure.BackupActivity;
import app.obtavik.secure.SettingsActivity;

import java.util.List;

public final class DeferredTask implements Runnable {
    public final int mode;
    public final SelectionBaseActivity host;
    public final Object first;
    public final Object second;

    public DeferredTask(SelectionBaseActivity host, Object first, Object second, int mode) {
        this.mode = mode;
        this.host = host;
        this.first = first;
        this.second = second;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                SelectionBaseActivity activity = (BackupActivity) host;
                PassphraseField field = (PassphraseField) first;
                RadioButton button = (RadioButton) second;
                EditText input = field.passphraseInput;
                // The post may run after the state has changed, so focus is taken only if the
                // activity is active, the radio button is still checked and the field is still on
                // screen. setSelection(0) then puts the cursor at the start.
                if (!activity.isActive() || !button.isChecked() || !input.isShown()) {
                    return;
                }
                input.requestFocus();
                input.setSelection(0);
                break;
            }
            case 1: {
                SelectionBaseActivity activity = (SettingsActivity) host;
                Dialog dialog = (AlertDialog) first;
                EditText input = (EditText) second;
                // Same guard as mode 0, keyed to the dialog still showing instead of a radio
                // button.
                if (!activity.isActive() || !dialog.isShowing() || !input.isShown()) {
                    return;
                }
                input.requestFocus();
                input.setSelection(0);
                break;
            }
            default: {
                SettingsActivity activity = (SettingsActivity) host;
                byte[] vaultBytes = (byte[]) first;
                List expectedIds = (List) second;
                Exception error = null;
                byte[] wrapKey = null;
                try {
                    if (!activity.isActive()) {
                        throw new VaultException("Cancelled");
                    }
                    VaultStore store = new VaultStore(activity);
                    StringPair blob = (StringPair) store.queryVault(vaultBytes, new BiometricKeySource(2));
                    TextParser probe;
                    try {
                        wrapKey = CryptoUtil.base64Decode(blob.name);
                        probe = VaultBiometrics.probeBiometricKey(wrapKey);
                    } catch (IllegalArgumentException e) {
                        // An IllegalArgumentException from either decoding or probing is rethrown
                        // as a VaultException with code 1, so the single catch below reports it.
                        throw new VaultException(1, "Biometric wrapper is invalid", e);
                    }
                    BiometricFindings findings = (BiometricFindings) probe.data;
                    // The wrap key is wiped as soon as the probe result is read; only the finally
                    // block covers a throw before this point.
                    CryptoUtil.wipe(wrapKey);
                    wrapKey = null;
                    // Any probe position other than 1 means the key can't be used.
                    if (probe.position != 1) {
                        throw new VaultException("Biometric key is unavailable");
                    }
                    // List equality is order-sensitive, so expectedIds must hold the same ids in
                    // the order sortedIds returns; any added or removed finding aborts.
                    if (!findings.sortedIds().equals(expectedIds)) {
                        throw new VaultException("Biometric protection findings changed");
                    }
                    // With no findings the vault is left unchanged, and the run posts a null
                    // error.
                    if (findings.hasFindings()) {
                        store.modifyVault(vaultBytes, new BiometricReviewCallback(activity, blob, probe));
                    }
                } catch (VaultException e) {
                    error = e;
                } finally {
                    CryptoUtil.wipe(wrapKey);
                    CryptoUtil.wipe(vaultBytes);
                }
                activity.runOnUiThread(new ActionRunnable(activity, error, 5));
                break;
            }
        }
    }
}
