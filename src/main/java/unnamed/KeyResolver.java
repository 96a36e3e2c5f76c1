package unnamed;

/**
 * Describes, from the vault file, the operation to authorize. Failure is reported as
 * VaultException.
 */
public interface KeyResolver {
    String describeOperation(VaultData file) throws VaultException;
}
