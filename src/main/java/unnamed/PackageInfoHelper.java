/*
 * Wraps typed platform calls: looking up the com.termux package with its signing certificates, and
 * reading widget sizes from an options Bundle. The PackageInfoFlags and class-typed Bundle
 * overloads exist only from API 33.
 */
package unnamed;

import android.appwidget.AppWidgetManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SizeF;

import java.util.ArrayList;

public abstract class PackageInfoHelper {
    /**
     * Throws NameNotFoundException when Termux is not installed.
     */
    public static PackageInfo getTermuxPackageInfo(PackageManager pm, PackageManager.PackageInfoFlags flags)
            throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo("com.termux", flags);
    }

    public static PackageManager.PackageInfoFlags defaultPackageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES);
    }

    public static ArrayList<SizeF> getAppWidgetSizes(Bundle options) {
        return options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, SizeF.class);
    }
}
