package unnamed;

/** Resolves the wrapped key material stored in a vault. */
public interface VaultKeySource {
    /**
     * The result is untyped; BiometricKeySource returns a StringPair of IV and ciphertext.
     */
    Object unlockKey(VaultData vault) throws VaultException;
}
