package unnamed;

/**
 * Mutable holder pairing key bytes with their IV. Both fields start null.
 */
public final class VaultKeyPair {
    public byte[] keyBytes;
    public byte[] ivBytes;
}
