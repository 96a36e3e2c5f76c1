/*
 * Works with BiometricTask. The query result or its VaultException is captured and handed, with
 * the session, done flag, views and payload, to a BiometricTask posted to the UI thread.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

// Opens the vault with the entered passphrase off the UI thread and posts the result back to the UI thread.

public final class DecryptRunnable implements Runnable {
    public final SelectionBaseActivity activity;
    public final AuthSession callback;
    public final AtomicBoolean done;
    public final byte[] secret;
    public final byte[] payload;
    public final char[] passphrase;
    public final TextView statusView;
    public final AlertDialog dialog;

    public DecryptRunnable(SelectionBaseActivity activity, byte[] secret, char[] passphrase,
                            AuthSession callback, AtomicBoolean done, TextView statusView,
                            AlertDialog dialog, byte[] payload) {
        this.activity = activity;
        this.secret = secret;
        this.passphrase = passphrase;
        this.callback = callback;
        this.done = done;
        this.statusView = statusView;
        this.dialog = dialog;
        this.payload = payload;
    }

    @Override
    public final void run() {
        VaultKeyPair queried = null;
        VaultException queryError = null;
        // Only VaultException is caught. Any other throwable leaves run without posting anything,
        // though the finally block still zeroes both arrays.
        try {
            VaultStore vault = new VaultStore(activity);
            queried = (VaultKeyPair) vault.queryVault(secret, new CryptoWorker(passphrase, secret));
        } catch (VaultException ex) {
            queryError = ex;
        } finally {
            Arrays.fill(passphrase, (char) 0);
            Arrays.fill(secret, (byte) 0);
        }
        // queried stays null when the query threw a VaultException, and queryError stays null when
        // it returned.
        activity.runOnUiThread(new BiometricTask(callback, done, queried, queryError,
                statusView, dialog, payload));
    }
}
