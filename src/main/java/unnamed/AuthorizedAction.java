/*
 * Applies one of two changes to loaded vault data as a VaultConsumer, with the caller's mode
 * choosing the branch and fixing how the four Object fields are cast. Mode 0 stores a biometric IV
 * and wrapped key and rebuilds the accepted policy deviation list, but only while the session is
 * not cancelled. Any other mode loads the current package identity again. Only if its certificate
 * list equals the one captured earlier does it replace the trusted certificates and decrypt an
 * entry into match[0]. Callers must pass the fields in the order accept casts them.
 */
package unnamed;

import android.content.pm.PackageManager;

import app.obtavik.secure.RunEntryActivity;

import java.io.Serializable;
import java.util.ArrayList;

public final class AuthorizedAction implements VaultConsumer {
    /**
     * 0 selects the biometric-store branch; every other value selects the identity-check branch.
     */
    public final int mode;
    public final Object first;
    public final Object second;
    public final Serializable third;
    public final Object fourth;

    public AuthorizedAction(Object first, Object second, Serializable third, Object fourth, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void accept(VaultData vaultData) throws VaultException {
        switch (mode) {
            case 0: {
                CancelableSession session = (CancelableSession) first;
                String ivString = (String) second;
                String wrappedString = (String) third;
                BiometricFindings policy = (BiometricFindings) fourth;
                // Fields are written only while the session is still live; a cancelled session
                // leaves vaultData untouched and goes to BiometricKeySource.fail.
                if (!session.isCancelled()) {
                    vaultData.biometricIv = ivString;
                    ArrayList deviations = vaultData.acceptedPolicyDeviations;
                    vaultData.biometricCiphertext = wrappedString;
                    // The list is cleared in place, and then that same list object is passed to
                    // pruneAcknowledgements.
                    deviations.clear();
                    policy.pruneAcknowledgements(deviations);
                } else {
                    BiometricKeySource.fail("Cancelled");
                }
                return;
            }
            default: {
                ArrayList certificates = vaultData.trustedCertificates;
                BiometricPolicyTask pending = (BiometricPolicyTask) first;
                TermuxIdentity termuxIdentity = (TermuxIdentity) second;
                RunResult[] match = (RunResult[]) third;
                byte[] key = (byte[]) fourth;
                // The activity held in pending.second serves both the identity lookup and
                // decryptEntry.
                RunEntryActivity runActivity = (RunEntryActivity) pending.second;
                TermuxIdentity currentIdentity;
                try {
                    currentIdentity = TermuxIdentity.load(runActivity);
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that is gone maps to VaultException code 1.
                    throw new VaultException(1, "Termux is no longer installed", e);
                }
                ArrayList currentCertificates = currentIdentity.certificates;
                // ArrayList.equals compares element by element in order, so a reordered, added or
                // changed certificate blocks the decrypt.
                if (currentCertificates.equals(termuxIdentity.certificates)) {
                    certificates.clear();
                    certificates.addAll(currentCertificates);
                    // The result is written to slot 0 of the caller's array, which is how a value
                    // leaves this void callback.
                    match[0] = runActivity.decryptEntry(vaultData, key);
                } else {
                    BiometricKeySource.fail("Termux identity changed during authorization");
                }
                return;
            }
        }
    }
}
