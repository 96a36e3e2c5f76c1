/*
 * Looks the entry up in the vault data, turns the action code into an ordinal through
 * BiometricPolicyNames.ordinalFromMode, and adds the sanitized entry title after a fixed prefix
 * for that ordinal.
 */
package unnamed;

// Builds the confirmation prompt text for an action on a protected command.
public final class CommandDescriber implements KeyResolver {
    
    public final String entryId;
    public final int action;

    public CommandDescriber(int action, String entryId) {
        this.entryId = entryId;
        this.action = action;
    }

    @Override
    public final String describeOperation(VaultData vaultFile) throws VaultException {
        CommandEntry entry = vaultFile.findEntry(this.entryId);
        // A missing entry goes to BiometricKeySource.fail; the null return after it is reached
        // only if fail returns normally.
        if (entry == null) {
            BiometricKeySource.fail("Entry no longer exists");
            return null;
        }
        switch (BiometricPolicyNames.ordinalFromMode(this.action)) {
            case 0:
                return "Edit protected command: ".concat(VaultBiometrics.sanitizeCommandTitle(entry.title));
            case 1:
                return "Run protected command: ".concat(VaultBiometrics.sanitizeCommandTitle(entry.title));
            case 2:
                return "Trust this Termux identity and run protected command: ".concat(VaultBiometrics.sanitizeCommandTitle(entry.title));
            case 3:
                return "Delete protected command: ".concat(VaultBiometrics.sanitizeCommandTitle(entry.title));
            default:
                // The switch covers ordinals 0 to 3; any other value throws instead of returning
                // text.
                throw new IncompatibleClassChangeError();
        }
    }
}
