/*
 * Encrypts the vault in two layers. A random 32-byte vault key (vmk) is wrapped by a key that
 * CryptoUtil.argon2Derive makes from the passphrase and a salt. Each command has its own random
 * 32-byte data key, wrapped by the vmk, which encrypts the command text. createVault and
 * rewrapVaultKey write the passphrase wrap and unwrapVaultKey reads it back; the entry methods
 * handle per-command keys, and rewrapEntries moves everything to a new vmk. Each AES-GCM call
 * takes a label, decryption passes the same label used to encrypt, and temporary keys, salts and
 * payloads are zeroed in finally blocks.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.AEADBadTagException;

public abstract class VaultCrypto {
    /**
     * unwrapVaultKey passes PASSPHRASE_INFO, the same label that createVault and rewrapVaultKey
     * use when encrypting the vmk.
     */
    public static final byte[] PASSPHRASE_INFO = "termux-vault|vmk|passphrase|v1".getBytes(StandardCharsets.US_ASCII);
    public static final byte[] BIOMETRIC_INFO = "termux-vault|vmk|biometric|v1".getBytes(StandardCharsets.US_ASCII);

    public static BiometricPolicyTask createVault(char[] passphrase) throws VaultException {
        // An empty passphrase goes to BiometricKeySource.fail; the null return is reached only if
        // that call comes back without throwing.
        if (passphrase.length == 0) {
            BiometricKeySource.fail("Vault passphrase cannot be empty");
            return null;
        }
        byte[] vmk = CryptoUtil.randomBytes(32);
        byte[] salt = CryptoUtil.randomBytes(16);
        byte[] wrapKey = null;
        CipherPayload wrapped = null;
        try {
            // The cost values used here (65536 KiB memory, 3 iterations, parallelism 4) are stored
            // in the vault below, so unwrapVaultKey derives with the stored values rather than
            // these constants.
            wrapKey = CryptoUtil.argon2Derive(passphrase, salt, 65536, 3, 4);
            wrapped = CryptoUtil.aesGcmEncrypt(wrapKey, vmk, PASSPHRASE_INFO);
            VaultData vault = new VaultData();
            vault.salt = CryptoUtil.base64Encode(salt);
            vault.memoryKib = 65536;
            vault.iterations = 3;
            vault.parallelism = 4;
            vault.passphraseIv = CryptoUtil.base64Encode(wrapped.iv);
            vault.passphraseCiphertext = CryptoUtil.base64Encode(wrapped.ciphertext);
            // The vmk goes to the returned task unwiped; only the failure path below zeroes it.
            return new BiometricPolicyTask(vault, vmk, 8);
        } catch (GeneralSecurityException e) {
            Arrays.fill(vmk, (byte) 0);
            throw new VaultException(1, "Vault encryption failed", e);
        } finally {
            // The salt bytes are zeroed after their base64 text has been stored in the vault.
            Arrays.fill(salt, (byte) 0);
            CryptoUtil.wipe(wrapKey);
            if (wrapped != null) wrapped.wipe();
        }
    }

    public static byte[] decryptCommand(CommandEntry entry, byte[] vmk) throws VaultException {
        byte[] dek = null;
        CipherPayload wrappedDek = null;
        CipherPayload wrappedCommand = null;
        try {
            // The data key is unwrapped under this entry's dek label, then the command under its
            // command label, both built from entry.id as in encryptCommand.
            wrappedDek = new CipherPayload(CryptoUtil.base64Decode(entry.dekIv), CryptoUtil.base64Decode(entry.dekCiphertext));
            dek = CryptoUtil.aesGcmDecrypt(vmk, wrappedDek, VaultCrypto.entryInfo(entry.id, "dek"));
            if (dek.length != 32) throw new VaultException("Command data is invalid");
            wrappedCommand = new CipherPayload(CryptoUtil.base64Decode(entry.commandIv), CryptoUtil.base64Decode(entry.commandCiphertext));
            byte[] command = CryptoUtil.aesGcmDecrypt(dek, wrappedCommand, VaultCrypto.entryInfo(entry.id, "command"));
            // Same limits as encryptCommand: 1 to 262144 bytes and no NUL. The plaintext
            // is zeroed before rejecting.
            if (command.length == 0 || command.length > 256 * 1024) {
                Arrays.fill(command, (byte) 0);
                throw new VaultException("Command data is invalid");
            }
            for (byte b : command) {
                if (b == 0) {
                    Arrays.fill(command, (byte) 0);
                    throw new VaultException("Command data is invalid");
                }
            }
            return command;
        } catch (VaultException e) {
            // VaultExceptions thrown by the checks pass through unchanged; the next catch turns
            // cipher and argument errors into code 1 with the cause kept.
            throw e;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new VaultException(1, "Command could not be decrypted", e);
        } finally {
            // The returned command is not wiped here, so the caller owns it and must clear it.
            if (wrappedDek != null) wrappedDek.wipe();
            if (wrappedCommand != null) wrappedCommand.wipe();
            CryptoUtil.wipe(dek);
        }
    }

    public static void encryptCommand(byte[] vmk, CommandEntry entry, char[] commandChars) throws VaultException {
        // A new data key is made on every call, so saving an edited command also replaces its data
        // key.
        byte[] dek = CryptoUtil.randomBytes(32);
        byte[] bytes = null;
        CipherPayload wrappedDek = null;
        CipherPayload wrappedCommand = null;
        try {
            bytes = CryptoUtil.encodeUtf8(commandChars);
            // The limit counts UTF-8 bytes, not chars: 256 * 1024 = 262144, so 100000 three-byte
            // characters (300000 bytes) are rejected.
            if (bytes.length == 0 || bytes.length > 256 * 1024) {
                throw new VaultException("Command must be between 1 byte and 256 KiB");
            }
            for (byte b : bytes) {
                if (b == 0) throw new VaultException("Commands cannot contain NUL bytes");
            }
            // Both encryptions finish before any entry field is set, so a failure here leaves the
            // entry's earlier values in place.
            wrappedDek = CryptoUtil.aesGcmEncrypt(vmk, dek, VaultCrypto.entryInfo(entry.id, "dek"));
            wrappedCommand = CryptoUtil.aesGcmEncrypt(dek, bytes, VaultCrypto.entryInfo(entry.id, "command"));
            entry.dekIv = CryptoUtil.base64Encode(wrappedDek.iv);
            entry.dekCiphertext = CryptoUtil.base64Encode(wrappedDek.ciphertext);
            entry.commandIv = CryptoUtil.base64Encode(wrappedCommand.iv);
            entry.commandCiphertext = CryptoUtil.base64Encode(wrappedCommand.ciphertext);
        } catch (VaultException e) {
            throw e;
        } catch (Exception e) {
            // Any other exception, runtime ones included, becomes code 1.
            throw new VaultException(1, "Command encryption failed", e);
        } finally {
            CryptoUtil.wipe(bytes);
            Arrays.fill(dek, (byte) 0);
            if (wrappedDek != null) wrappedDek.wipe();
            if (wrappedCommand != null) wrappedCommand.wipe();
        }
    }

    public static CommandEntry newEntry(byte[] vmk, String title, String icon, char[] commandChars,
                                        boolean pauseAfterRun, boolean notifyWhenFinished, boolean hideTerminalOutput)
            throws VaultException {
        CommandEntry entry = new CommandEntry();
        // The id must not change later, because decryptCommand and reencryptEntryWithKey rebuild
        // both labels from it.
        entry.id = UUID.randomUUID().toString();
        entry.title = title;
        entry.icon = icon;
        entry.pauseAfterRun = pauseAfterRun;
        entry.notifyWhenFinished = notifyWhenFinished;
        entry.hideTerminalOutput = hideTerminalOutput;
        entry.createdAt = entry.modifiedAt = System.currentTimeMillis();
        encryptCommand(vmk, entry, commandChars);
        return entry;
    }

    /**
     * Only the data key's wrap moves to newVmk; the command ciphertext and its IV stay, since the
     * data key itself is unchanged.
     */
    public static void reencryptEntryWithKey(byte[] oldVmk, byte[] newVmk, CommandEntry entry) throws VaultException {
        byte[] dek = null;
        CipherPayload oldWrap = null;
        CipherPayload newWrap = null;
        try {
            oldWrap = new CipherPayload(CryptoUtil.base64Decode(entry.dekIv), CryptoUtil.base64Decode(entry.dekCiphertext));
            dek = CryptoUtil.aesGcmDecrypt(oldVmk, oldWrap, VaultCrypto.entryInfo(entry.id, "dek"));
            if (dek.length != 32) throw new VaultException("Command data is invalid");
            newWrap = CryptoUtil.aesGcmEncrypt(newVmk, dek, VaultCrypto.entryInfo(entry.id, "dek"));
            entry.dekIv = CryptoUtil.base64Encode(newWrap.iv);
            entry.dekCiphertext = CryptoUtil.base64Encode(newWrap.ciphertext);
        } catch (VaultException e) {
            throw e;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new VaultException(1, "Command encryption failed", e);
        } finally {
            if (oldWrap != null) oldWrap.wipe();
            if (newWrap != null) newWrap.wipe();
            CryptoUtil.wipe(dek);
        }
    }

    // Moves every entry to a fresh vault key wrapped by the passphrase; returns whether biometric data was dropped.
    public static boolean rewrapEntries(VaultData vault, byte[] vmk, char[] passphrase)
            throws VaultException {
        // This is the same empty-passphrase check as in createVault, plus a check that vmk is 32
        // bytes, and both run before any entry is touched.
        if (passphrase.length == 0) {
            BiometricKeySource.fail("Vault passphrase cannot be empty");
            return false;
        }
        if (vmk.length != 32) {
            BiometricKeySource.fail("Vault key is invalid");
            return false;
        }
        byte[] newVmk = CryptoUtil.randomBytes(32);
        try {
            // Entries are rewrapped one at a time on vault itself, before the passphrase wrap
            // changes. An exception part way leaves some entries under newVmk and others under
            // vmk.
            for (CommandEntry entry : vault.entries) reencryptEntryWithKey(vmk, newVmk, entry);
            rewrapVaultKey(vault, newVmk, passphrase);
            // Returns true if either biometric field was set or any accepted deviation was
            // recorded; a vault with only one deviation entry still returns true.
            boolean biometricScrubbed = vault.biometricIv != null || vault.biometricCiphertext != null
                    || !vault.acceptedPolicyDeviations.isEmpty();
            vault.biometricIv = null;
            vault.biometricCiphertext = null;
            vault.acceptedPolicyDeviations.clear();
            return biometricScrubbed;
        } finally {
            // newVmk never leaves this method; afterwards the new key is reachable only by
            // unwrapping with the passphrase.
            Arrays.fill(newVmk, (byte) 0);
        }
    }

    public static byte[] unwrapVaultKey(VaultData vault, char[] passphrase) throws VaultException {
        byte[] salt = null;
        byte[] wrapKey = null;
        CipherPayload wrapped = null;
        try {
            salt = CryptoUtil.base64Decode(vault.salt);
            // Cost parameters come from the stored vault, so vaults written with other settings
            // still open.
            wrapKey = CryptoUtil.argon2Derive(passphrase, salt, vault.memoryKib, vault.iterations, vault.parallelism);
            wrapped = new CipherPayload(CryptoUtil.base64Decode(vault.passphraseIv), CryptoUtil.base64Decode(vault.passphraseCiphertext));
            byte[] vmk = CryptoUtil.aesGcmDecrypt(wrapKey, wrapped, PASSPHRASE_INFO);
            if (vmk.length != 32) {
                Arrays.fill(vmk, (byte) 0);
                throw new VaultException("Vault key data is invalid");
            }
            return vmk;
        } catch (AEADBadTagException e) {
            // A failed GCM tag, as from a wrong passphrase, maps to code 2 with no cause attached;
            // other cipher errors map to code 1.
            throw new VaultException(2, "Vault authentication failed", null);
        } catch (GeneralSecurityException e) {
            throw new VaultException(1, "Vault key could not be decrypted", e);
        } catch (RuntimeException e) {
            // Runtime errors, such as those raised while decoding stored fields or from unusable
            // stored cost values, are reported as invalid key data.
            throw new VaultException(1, "Vault key data is invalid", e);
        } finally {
            if (salt != null) CryptoUtil.wipe(salt);
            CryptoUtil.wipe(wrapKey);
            if (wrapped != null) wrapped.wipe();
        }
    }

    public static void rewrapVaultKey(VaultData vault, byte[] newVmk, char[] passphrase) throws VaultException {
        // Each rewrap draws a fresh salt and writes the current cost settings over whatever the
        // vault held.
        byte[] salt = CryptoUtil.randomBytes(16);
        byte[] wrapKey = null;
        CipherPayload wrapped = null;
        try {
            wrapKey = CryptoUtil.argon2Derive(passphrase, salt, 65536, 3, 4);
            wrapped = CryptoUtil.aesGcmEncrypt(wrapKey, newVmk, PASSPHRASE_INFO);
            vault.salt = CryptoUtil.base64Encode(salt);
            vault.memoryKib = 65536;
            vault.iterations = 3;
            vault.parallelism = 4;
            vault.passphraseIv = CryptoUtil.base64Encode(wrapped.iv);
            vault.passphraseCiphertext = CryptoUtil.base64Encode(wrapped.ciphertext);
        } catch (GeneralSecurityException e) {
            throw new VaultException(1, "Vault encryption failed", e);
        } finally {
            Arrays.fill(salt, (byte) 0);
            CryptoUtil.wipe(wrapKey);
            if (wrapped != null) wrapped.wipe();
        }
    }

    /**
     * For id "abc" and field "dek" the label ends in "|entry|abc|dek|v1". US_ASCII turns any
     * non-ASCII character in the id into '?'.
     */
    public static byte[] entryInfo(String entryId, String field) {
        return ("termux-vault|entry|" + entryId + "|" + field + "|v1").getBytes(StandardCharsets.US_ASCII);
    }
}
