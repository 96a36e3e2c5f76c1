package unnamed;

/**
 * Derives a string from a vault file. Failure is reported as VaultException.
 */
public interface KeyResolver {
    String parse(VaultData file) throws VaultException;
}
