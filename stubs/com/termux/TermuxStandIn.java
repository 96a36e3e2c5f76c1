package com.termux;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.nio.charset.StandardCharsets;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * Stand-in for the Termux app (another app on the device, not part of this project). It installs
 * package com.termux with a signing certificate into Robolectric's package manager, so that the
 * app reads a real certificate from PackageManager, and can replace that certificate, as an
 * update signed by someone else would.
 */
public final class TermuxStandIn {
    public static final String PACKAGE = "com.termux";
    public static final String RUN_COMMAND_PERMISSION = "com.termux.permission.RUN_COMMAND";

    private TermuxStandIn() {}

    /** The signing certificate of a Termux build signed by the given signer. */
    public static Signature certificate(String signer) {
        return new Signature(("Termux stand-in signing certificate: " + signer).getBytes(StandardCharsets.UTF_8));
    }

    /** Installs (or updates) com.termux, signed by the given signer. */
    public static void install(Context context, String signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "0.118.0";
        info.setLongVersionCode(118);
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        ShadowSigningInfo shadow = Shadow.extract(signingInfo);
        shadow.setSignatures(new Signature[] {certificate(signer)});
        info.signingInfo = signingInfo;
        info.signatures = new Signature[] {certificate(signer)};
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    public static void uninstall(Context context) {
        shadowOf(context.getPackageManager()).deletePackage(PACKAGE);
    }
}
