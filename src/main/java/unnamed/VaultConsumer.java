package unnamed;

/** Callback that receives a vault snapshot. */
public interface VaultConsumer {
    /**
     * Implementations report failure by throwing VaultException instead of returning status.
     */
    void accept(VaultData vault) throws VaultException;
}
