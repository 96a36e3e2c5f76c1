/*
 * Receives the unwrapped data encryption key and a vault digest after authentication. Under
 * VaultStore.LOCK, it checks the digest against the vault just read and decrypts the entry. It
 * then hands the command to the activity. Both arrays are wiped on the return path and on each
 * throwing path.
 */
package unnamed;

import app.obtavik.secure.RunEntryActivity;

import java.util.Arrays;

public final class RunEntryCallback implements KeyOperationCallback {
    public final RunEntryActivity activity;

    public RunEntryCallback(RunEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancelled() {
        activity.abortLaunch();
    }

    @Override
    public void storeKeys(byte[] dataEncryptionKey, byte[] digestBytes) {
        // If the activity no longer holds the entry lock or is going away, the keys are wiped and
        // nothing runs.
        if (!activity.holdsEntryLock || activity.isFinishing() || activity.isDestroyed()) {
            CryptoUtil.wipe(dataEncryptionKey);
            CryptoUtil.wipe(digestBytes);
            return;
        }
        RunResult command;
        try {
            try {
                VaultStore store = new VaultStore(activity);
                // Reading, digest comparison and decryption share one lock, so the vault cannot be
                // rewritten between the check and the decrypt.
                synchronized (VaultStore.LOCK) {
                    byte[] currentDigest = null;
                    try {
                        VaultData vault = store.readVault();
                        currentDigest = VaultStore.computeDigest(vault);
                        VaultStore.verifyDigest(digestBytes, currentDigest);
                        command = activity.decryptEntry(vault, dataEncryptionKey);
                    } catch (Throwable throwable) {
                        // currentDigest is still null if readVault or computeDigest threw.
                        CryptoUtil.wipe(currentDigest);
                        throw throwable;
                    }
                    Arrays.fill(currentDigest, (byte) 0);
                }
            } catch (VaultException exception) {
                // A VaultException becomes a user message plus a wipe. Any other Throwable reaches
                // the outer handler, which wipes the arrays and rethrows.
                activity.failWithMessage("The protected command could not be authorized.");
                CryptoUtil.wipe(dataEncryptionKey);
                CryptoUtil.wipe(digestBytes);
                return;
            }
        } catch (Throwable throwable) {
            CryptoUtil.wipe(dataEncryptionKey);
            CryptoUtil.wipe(digestBytes);
            throw throwable;
        }
        // The key and digest are wiped before the command runs, so runAuthorizedCommand receives
        // only the decrypted command.
        CryptoUtil.wipe(dataEncryptionKey);
        Arrays.fill(digestBytes, (byte) 0);
        activity.runAuthorizedCommand(command);
    }
}
