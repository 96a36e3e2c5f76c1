package unnamed;

import android.content.pm.PackageManager;

import app.obtavik.secure.MainActivity;
import app.obtavik.secure.SetupActivity;

import java.util.ArrayList;
import java.util.Arrays;

// CryptoWorker: a small adapter reused for several vault callbacks. What each
// callback does, and what 'payload' and 'context' hold, depends on 'kind':
//   unlockKey()         -> derives the vault key (payload=byte[], context=char[] passphrase);
//   accept(), kind 0    -> appends backup entries (payload=byte[] vault key, context=SecretBag);
//   accept(), otherwise -> refreshes the trusted Termux certificates (payload=MainActivity, context=expected Identity);
//   onResult()          -> handles the passphrase strength verdict (payload=SetupActivity, context=char[] passphrase).
public final class CryptoWorker implements VaultKeySource, BooleanCallback, VaultConsumer {
    public final Object payload;
    public final Object context;
    public final int kind;

    // kind 3 -> vault-key derivation (VaultKeySource): payload=byte[] vaultDigest, context=char[] passphrase.
    public CryptoWorker(char[] passphrase, byte[] vaultDigest) {
        this.payload = vaultDigest;
        this.context = passphrase;
        this.kind = 3;
    }

    /**
     * No checks here; the casts listed above run only when a callback fires, so a mismatched
     * payload or context fails there with ClassCastException.
     */
    public CryptoWorker(Object payload, Object context, int kind) {
        this.payload = payload;
        this.context = context;
        this.kind = kind;
    }

    // Derives the vault key from the passphrase; both buffers are wiped only if this fails,
    // because on success they are handed to the caller.
    @Override
    public Object unlockKey(VaultData vault) throws VaultException {
        char[] passphrase = (char[]) context;
        byte[] vaultDigest = (byte[]) payload;
        byte[] key = null;
        byte[] digestCopy = null;
        try {
            key = VaultCrypto.unwrapVaultKey(vault, passphrase);
            // The digest copy is private, so wiping it on failure leaves the caller's vaultDigest
            // intact.
            digestCopy = vaultDigest.clone();
            VaultKeyPair pair = new VaultKeyPair();
            pair.keyBytes = key;
            pair.vaultDigest = digestCopy;
            return pair;
        } catch (Throwable failure) {
            CryptoUtil.wipe(key);
            CryptoUtil.wipe(digestCopy);
            throw failure;
        }
    }

    // Reports the passphrase strength check: a weak passphrase is wiped and the user is told
    // to pick another, a strong one continues the setup.
    @Override
    public void onResult(boolean strong) {
        SetupActivity activity = (SetupActivity) payload;
        char[] passphrase = (char[]) context;
        if (!strong) {
            // The weak passphrase is cleared even when the screen is gone; only the message
            // depends on isActive.
            Arrays.fill(passphrase, '\0');
            if (activity.isActive()) {
                activity.statusView.setTextColor(UiStyles.COLOR_ERROR);
                activity.statusView.setText("Choose a stronger vault passphrase.");
                activity.contentView.post(new SetupRunnable(activity, 0));
            }
            return;
        }
        // A strong passphrase is passed on as is, without being wiped here.
        activity.startSetup(passphrase);
    }

    @Override
    public void accept(VaultData target) throws VaultException {
        switch (kind) {
            case 0: {
                byte[] key = (byte[]) payload;
                SecretBag bag = (SecretBag) context;
                // The key must be exactly 32 bytes, and it is checked before the bag.
                if (key == null || key.length != 32) {
                    BiometricKeySource.fail("Vault key is invalid");
                    return;
                }
                ArrayList<CommandEntry> existing = target.entries;
                if (bag == null || bag.closed) {
                    throw VaultBackupCodec.invalidBackupError();
                }
                // Capacity is checked before any entry is added, in long arithmetic: 150 existing
                // plus 60 imported gives 210, which is over 200 and rejected.
                if ((long) existing.size() + bag.items.size() > 200L) {
                    BiometricKeySource.fail("The backup does not fit in this vault");
                    return;
                }
                for (SecretEntry entry : bag.items) {
                    // Each entry is validated right before it is re-encrypted and appended.
                    VaultBackupCodec.validateEntry(entry);
                    existing.add(VaultCrypto.newEntry(key, entry.title, entry.icon,
                                       entry.command, entry.pauseAfterRun, entry.notifyWhenFinished, entry.hideTerminalOutput));
                }
                break;
            }
            default: {
                ArrayList trusted = target.trustedCertificates;
                MainActivity activity = (MainActivity) payload;
                TermuxIdentity expected = (TermuxIdentity) context;
                TermuxIdentity live;
                try {
                    live = TermuxIdentity.load(activity);
                } catch (PackageManager.NameNotFoundException failure) {
                    // A missing package is reported as VaultException code 1.
                    throw new VaultException(1, "Termux is no longer installed", failure);
                }
                ArrayList certificates = live.certificates;
                // List equality: the same certificates in the same order.
                if (certificates.equals(expected.certificates)) {
                    // Clear then addAll, so the trusted list becomes an exact copy of the live
                    // one.
                    trusted.clear();
                    trusted.addAll(certificates);
                } else {
                    BiometricKeySource.fail("Termux identity changed during authorization");
                }
                break;
            }
        }
    }
}
