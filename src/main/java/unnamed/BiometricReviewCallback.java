/*
 * Vault consumer that prunes the findings' acknowledgements against the vault's accepted
 * deviations, but only while the settings screen is active and the stored biometricIv and
 * biometricCiphertext equal the expected pair. In every other case it reports the review as
 * expired through BiometricKeySource.fail.
 */
package unnamed;

import app.obtavik.secure.SettingsActivity;

public final class BiometricReviewCallback implements VaultConsumer {
    public final SettingsActivity activity;
    public final StringPair expectedProtection;
    public final TextParser target;

    public BiometricReviewCallback(SettingsActivity activity, StringPair expected, TextParser target) {
        super();
        this.activity = activity;
        this.expectedProtection = expected;
        this.target = target;
    }

    @Override
    public final void accept(VaultData data) throws VaultException {
        if (activity.isActive()
                && expectedProtection.name.equals(data.biometricIv)
                && expectedProtection.value.equals(data.biometricCiphertext)) {
            ((BiometricFindings) target.data).pruneAcknowledgements(data.acceptedPolicyDeviations);
            return;
        }
        BiometricKeySource.fail("Biometric review expired");
    }
}
