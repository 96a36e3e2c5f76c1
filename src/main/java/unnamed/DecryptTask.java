/*
 * Unwraps the vault key with the vault passphrase and then builds one of two outputs. The first is
 * an encrypted export under the backup passphrase; the second is the decrypted secrets written as
 * JSON characters. The key and the decrypted intermediates are zeroed on every path, including
 * exceptions.
 */
package unnamed;

import java.util.Arrays;

// Produces backup content: an encrypted export, or plaintext JSON characters.
public final class DecryptTask implements VaultKeySource {

	public final char[]
	backupPassphrase;

	public final boolean
	encrypted;

	public final char[]
	vaultPassphrase;

	public DecryptTask(char[] vaultPassphrase, boolean encrypted, char[] backupPassphrase) {
		this.vaultPassphrase = vaultPassphrase;
		this.encrypted = encrypted;
		this.backupPassphrase = backupPassphrase;
	}

	@Override
	public final Object unlockKey(final VaultData vault) throws VaultException {
		byte[] vaultKey = VaultCrypto.unwrapVaultKey(vault, vaultPassphrase);
		try {

			if (encrypted)
				return VaultBackupCodec.exportEncryptedBackup(
					vault,
					vaultKey,
					backupPassphrase
				);

			else {
				SecretBag bag = null;
				byte[] binary = null;
				CborWriter out = null;
				try {
					bag = VaultBackupCodec.decryptVault(vault, vaultKey);
					binary = VaultBackupCodec.encodeBinaryBackup(bag);
					out = new CborWriter(
						16777216,
						1
					);
					VaultBackupCodec.writePlaintextJson(out, bag);
					// Only the first out.position chars are copied, and this happens before the
					// finally block zeroes the writer's buffer.
					return Arrays.copyOf(
						(char[]) out.buffer,
						out.position
					);

				} finally {
					if (bag != null)
						bag.wipeAll();
					CryptoUtil.wipe(binary);

					if (out != null) {
						Arrays.fill((char[]) out.buffer, '\0');
						out.position = 0;
					}
				}
			}

		} finally {
			// Runs after either branch, whether it returned or threw.
			Arrays.fill(vaultKey, (byte) 0);
		}
	}
}
