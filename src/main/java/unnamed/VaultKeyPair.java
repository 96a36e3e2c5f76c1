package unnamed;

/**
 * Mutable holder pairing the vault key with the vault digest. Both fields start null.
 */
public final class VaultKeyPair {
    public byte[] keyBytes;
    public byte[] vaultDigest;
}
