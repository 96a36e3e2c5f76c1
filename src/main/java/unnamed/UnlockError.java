/*
 * Each constant carries its user-facing text. The availability errors take theirs from
 * VaultBiometrics.biometricStatusMessage, with codes 2 through 9 in declaration order.
 */
package unnamed;

/**
 * Failure reasons passed to ResultListener.onFailure during biometric unlock; message holds the text
 * shown for each.
 */
public enum UnlockError {
    INVALID_VAULT_KEY("The vault key was unavailable."),
    INVALID_AUTHORIZATION("The authenticated vault snapshot was unavailable."),
    /**
     * These messages are computed once, when the enum class is initialized, so VaultBiometrics is
     * loaded and called at that point.
     */
    CLASS_2_ONLY(VaultBiometrics.biometricStatusMessage(2)),
    STRONG_BIOMETRIC_NOT_ENROLLED(VaultBiometrics.biometricStatusMessage(3)),
    STRONG_BIOMETRIC_TEMPORARY(VaultBiometrics.biometricStatusMessage(4)),
    STRONG_BIOMETRIC_SECURITY_UPDATE(VaultBiometrics.biometricStatusMessage(5)),
    STRONG_BIOMETRIC_DISABLED(VaultBiometrics.biometricStatusMessage(6)),
    STRONG_BIOMETRIC_NO_HARDWARE(VaultBiometrics.biometricStatusMessage(7)),
    STRONG_BIOMETRIC_UNSUPPORTED(VaultBiometrics.biometricStatusMessage(8)),
    STRONG_BIOMETRIC_UNAVAILABLE(VaultBiometrics.biometricStatusMessage(9)),
    /**
     * Reported when requestActive is already set by another request.
     */
    REQUEST_BUSY("Another biometric request is already active."),
    KEY_PREPARATION("Android could not prepare the cryptographic key required for biometric unlock."),
    PROMPT("The Android biometric prompt could not be completed."),
    HARDWARE_TEMPORARY("Biometric hardware is temporarily unavailable. Try again shortly."),
    SENSOR_LOCKED("The biometric sensor is locked. Unlock Android normally, then try again."),
    WRAP_STORAGE("The authenticated biometric vault key could not be stored.");

    public final String message;

    UnlockError(String message) {
        this.message = message;
    }
}
