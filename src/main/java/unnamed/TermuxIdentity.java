/*
 * Reads the signing certificates of a fixed external package and reduces them to SHA-256
 * fingerprints. load picks the signer set, hashes each certificate into uppercase hex, removes
 * duplicates and sorts them. describe formats the package version and fingerprints as readable
 * text. matchesSigners checks the fingerprints against a trusted list, and the rule it uses
 * depends on whether the package has multiple signers.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class TermuxIdentity {
    public final ArrayList certificates;
    public final long versionCode;
    public final String versionName;
    public final boolean multipleSigners;

    public TermuxIdentity(ArrayList certificates, long versionCode, String versionName, boolean multipleSigners) {
        this.certificates = certificates;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.multipleSigners = multipleSigners;
    }

    public static TermuxIdentity load(Context context) throws PackageManager.NameNotFoundException, VaultException {
        PackageInfo info;
        PackageManager manager = context.getPackageManager();
        // On API 33 and later the lookup goes through the helper with its own flags; earlier
        // releases use the int flag form. A missing package throws NameNotFoundException to the
        // caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            info = PackageInfoHelper.getTermuxPackageInfo(manager, PackageInfoHelper.defaultPackageInfoFlags());
        } else {
            info = manager.getPackageInfo("com.termux", PackageManager.GET_SIGNING_CERTIFICATES);
        }
        SigningInfo signingInfo = info.signingInfo;
        if (signingInfo == null) {
            BiometricKeySource.fail("Termux signing information is unavailable");
            return null;
        }
        boolean hasMultipleSigners = signingInfo.hasMultipleSigners();
        // With multiple signers only the current APK signers count; otherwise the signing
        // certificate history is used, which also holds certificates from earlier key rotations.
        Signature[] signatures = hasMultipleSigners ? signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory();
        if (signatures == null || signatures.length == 0) {
            BiometricKeySource.fail("Termux signing information is unavailable");
            return null;
        }
        try {
            Set<String> unique = new LinkedHashSet<>();
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (Signature signature : signatures) {
                byte[] digest = sha.digest(signature.toByteArray());
                StringBuilder out = new StringBuilder(digest.length * 2);
                for (byte value : digest) {
                    // Masking with 0xFF keeps bytes as 0 to 255, so each becomes exactly two
                    // uppercase hex digits and a 32-byte digest gives 64 characters.
                    out.append(String.format(Locale.ROOT, "%02X", value & 0xFF));
                }
                unique.add(out.toString());
                Arrays.fill(digest, (byte) 0);
                sha.reset();
            }
            // The set drops certificates that appear more than once. Sorting then gives an order
            // that does not depend on how the platform listed the signers.
            ArrayList sortedFingerprints = new ArrayList<>(unique);
            Collections.sort(sortedFingerprints);
            return new TermuxIdentity(sortedFingerprints, info.getLongVersionCode(), info.versionName, hasMultipleSigners);
        } catch (Exception ex) {
            throw new VaultException(1, "Termux identity could not be verified", ex);
        }
    }

    public final String describe() {
        String version = safeDisplayVersion(versionName);
        // An empty cleaned version shows only the code, so "" with 42 gives "42", while "1.0" with
        // 42 gives "1.0 (42)".
        StringBuilder description = new StringBuilder().append("Package: com.termux\nVersion: ").append(version.isEmpty() ? Long.toString(versionCode) : version + " (" + versionCode + ")").append("\n\nSHA-256 signing certificate:\n");
        StringBuilder displayed = new StringBuilder();
        for (int i = 0; i < certificates.size(); ++i) {
            if (i > 0) displayed.append("\n");
            String text = (String) certificates.get(i);
            // Each fingerprint is split into byte pairs joined by colons, so "AB12" becomes
            // "AB:12". Each fingerprint is shown on its own line.
            for (int j = 0; j < text.length(); j += 2) {
                if (j > 0) displayed.append(':');
                displayed.append(text, j, j + 2);
            }
        }
        return description.append(displayed.toString()).toString();
    }

    /**
     * Keeps only printable ASCII from 0x21 to 0x7E and collapses each run of other code points
     * into one space. Runs at the start or end are dropped, because a pending space is written
     * only before a later kept character. For example, "  1.0\n beta" gives "1.0 beta", and the
     * result is capped at 80 characters.
     */
    private static String safeDisplayVersion(String version) {
        if (version == null || version.isEmpty()) return "";
        int max = 80;
        StringBuilder safe = new StringBuilder(Math.min(version.length(), max));
        int offset = 0;
        boolean pendingSpace = false;
        while (offset < version.length()) {
            int codePoint = Character.codePointAt(version, offset);
            offset += Character.charCount(codePoint);
            if (codePoint >= 0x21 && codePoint <= 0x7E) {
                if (pendingSpace) {
                    // The space is written only if a character can follow it, so the result never
                    // ends in a space at the cap.
                    if (safe.length() >= max - 1) break;
                    safe.append(' ');
                    pendingSpace = false;
                }
                if (safe.length() >= max) break;
                safe.append((char) codePoint);
            } else {
                pendingSpace = safe.length() != 0;
            }
        }
        return safe.toString();
    }

    /**
     * Entries are compared by String equality, so trusted values must be the same uppercase hex
     * without colons. With a single signer, any overlap passes, including an older certificate
     * from the history. With multiple signers, the sizes must match and every fingerprint must be
     * trusted.
     */
    public final boolean matchesSigners(List trusted) {
        if (trusted == null || trusted.isEmpty()) return false;
        if (!multipleSigners) {
            for (Object fingerprint : certificates) {
                if (trusted.contains(fingerprint)) return true;
            }
            return false;
        }
        return trusted.size() == certificates.size() && trusted.containsAll(certificates);
    }
}
