/*
 * Hands out the biometric-wrapped IV and ciphertext from a vault as one pair. It also supplies the
 * prompt text for the operation, which is chosen by mode.
 */
package unnamed;

import android.util.Log;

public final class BiometricKeySource implements KeyResolver, VaultKeySource {
    public final int mode;

    public BiometricKeySource(int mode) {
        this.mode = mode;
    }

    /**
     * This always throws, so callers still need a return statement after it, as in unlockKey.
     */
    public static void fail(String message) throws VaultException {
        throw new VaultException(message);
    }

    /** Records a refusal that the caller reports on its own, without throwing. */
    public static void logWarning(String message) {
        Log.w("TermuxVault", message);
    }

    @Override
    public Object unlockKey(VaultData vault) throws VaultException {
        String biometricIv = vault.biometricIv;
        // A pair is returned only when both the IV and the ciphertext are present; if either is
        // null, a VaultException is thrown.
        if (biometricIv != null) {
            String biometricCiphertext = vault.biometricCiphertext;
            if (biometricCiphertext != null) {
                return new StringPair(biometricIv, biometricCiphertext);
            }
        }
        fail("Biometric wrapper is unavailable");
        // This is never reached, because fail always throws.
        return null;
    }

    @Override
    public String describeOperation(VaultData vault) {
        switch (mode) {
            case 1:
                return "Create a protected command";
            default:
                // Any mode other than 1 words the prompt by whether the vault already stores a
                // trusted certificate.
                return !vault.trustedCertificates.isEmpty() ? "Replace the trusted Termux identity"
                        : "Trust this Termux identity";
        }
    }
}
