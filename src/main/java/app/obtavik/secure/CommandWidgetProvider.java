/*
 * Keeps home-screen widgets that each launch either one saved vault entry or a command picker.
 * Each widget's setting lives in the private "command-widgets" preferences, keyed by widget id, as
 * "entry:<uuid>" or "mode:choose-each-time"; a bare uuid is also accepted and rewritten with the
 * prefix. updateWidget resolves and repairs that setting, builds the PendingIntent, then renders
 * the views. On API 31 and above it builds a mapping from size to compact layout; on older
 * versions it picks one layout from the minimum width and height.
 */
package app.obtavik.secure;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.SizeF;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.UUID;

import org.androidlabs.obtavik.R;

import unnamed.CommandEntry;
import unnamed.IconMap;
import unnamed.LayoutHelper;
import unnamed.PackageInfoHelper;
import unnamed.VaultBiometrics;
import unnamed.VaultException;
import unnamed.VaultStore;

public final class CommandWidgetProvider extends AppWidgetProvider {
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) updateWidget(c, m, id);
    }
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle options) {
        super.onAppWidgetOptionsChanged(c, m, id, options); updateWidget(c, m, id);
    }
    /**
     * Removes the stored settings of deleted widgets so their keys do not linger.
     */
    @Override public void onDeleted(Context c, int[] ids) {
        SharedPreferences.Editor e = c.getSharedPreferences("command-widgets", Context.MODE_PRIVATE).edit();
        for (int id : ids) e.remove(Integer.toString(id));
        e.apply();
    }

    /**
     * Refreshes every placed instance of this provider, for example after the vault changes.
     */
    public static void updateAllWidgets(Context c) {
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        for (int id : m.getAppWidgetIds(new ComponentName(c, CommandWidgetProvider.class))) updateWidget(c, m, id);
    }

    public static void updateWidget(Context c, AppWidgetManager m, int id) {
        String key = Integer.toString(id);
        SharedPreferences prefs = c.getSharedPreferences("command-widgets", Context.MODE_PRIVATE);
        String saved = prefs.getString(key, null); String entryId = null;
        if (saved != null && !"mode:choose-each-time".equals(saved)) {
            // Strips the six-character "entry:" prefix, and treats an unprefixed value as a bare
            // id.
            entryId = saved.startsWith("entry:") ? saved.substring(6) : saved;
            // The length check rejects most bad values before parsing, and the round trip rejects
            // non-canonical spellings such as uppercase hex.
            boolean valid = entryId.length() == 36;
            if (valid) try { valid = entryId.equals(UUID.fromString(entryId).toString()); }
            catch (IllegalArgumentException malformed) { valid = false; }
            if (!valid) entryId = null;
        }
        CommandEntry entry = null;
        if (entryId != null) try {
            entry = new VaultStore(c).readVault().findEntry(entryId);
            // A saved entry no longer in the vault turns the widget into a picker, and that choice
            // is stored.
            if (entry == null) prefs.edit().putString(key, "mode:choose-each-time").apply();
            else if (entryId.equals(saved)) {
                prefs.edit().putString(key, "entry:".concat(entryId)).apply();
            }
        } catch (VaultException unavailable) {
            // Keep the saved setting when the vault cannot be read.
            entry = null;
        }
        else if (!"mode:choose-each-time".equals(saved)) {
            prefs.edit().putString(key, "mode:choose-each-time").apply();
        }
        Intent launch = entry == null
                ? new Intent(c, WidgetCommandPickerActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                : RunEntryActivity.createLaunchIntent(c, entry.id)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the widget id as the request code gives each widget its own PendingIntent, and
        // FLAG_UPDATE_CURRENT retargets it when the setting changes.
        PendingIntent pending = PendingIntent.getActivity(c, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Bundle options = m.getAppWidgetOptions(id);
            ArrayMap<SizeF, RemoteViews> views = new ArrayMap<>();
            // Reads the size list from the options, through PackageInfoHelper on API 33 and above
            // or through the "appWidgetSizes" list otherwise. Null options leave sizes null.
            ArrayList<SizeF> sizes = options == null ? null : Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? PackageInfoHelper.getAppWidgetSizes(options) : options.getParcelableArrayList("appWidgetSizes");
            if (sizes != null) {
                for (int i = 0; i < sizes.size(); i++) addWidgetSize(c, views, sizes.get(i), entry, pending);
            }
            if (views.isEmpty()) {
                // Fall back to portrait and landscape sizes built from the min/max options.
                addWidgetSize(c, views, new SizeF(getFloatOption(options, "appWidgetMinWidth", 57f),
                        getFloatOption(options, "appWidgetMaxHeight", 102f)), entry, pending);
                addWidgetSize(c, views, new SizeF(getFloatOption(options, "appWidgetMaxWidth", 127f),
                        getFloatOption(options, "appWidgetMinHeight", 51f)), entry, pending);
            }
            if (views.isEmpty()) {
                // The size mapping must contain at least one layout.
                addWidgetSize(c, views, new SizeF(57f, 102f), entry, pending);
            }
            m.updateAppWidget(id, LayoutHelper.createRemoteViews(views));
            return;
        }

        Bundle options = m.getAppWidgetOptions(id);
        int width = options.getInt("appWidgetMinWidth", 40);
        int height = options.getInt("appWidgetMinHeight", 40);
        // The full layout is used only for wide, short widgets. For example, 180×60 gets
        // widget_command, while 110×110 or 100×50 gets the compact layout.
        int layout = width >= 120 && height < 72
                ? R.layout.widget_command : R.layout.widget_command_compact;
        m.updateAppWidget(id, buildViews(c, layout, entry, pending, null));
    }

    public static void addWidgetSize(Context c,
                                     ArrayMap<SizeF, RemoteViews> views,
                                     SizeF size,
                                     CommandEntry entry,
                                     PendingIntent pending) {
        // Size mapping exists only on API 31 and above, and a null size is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || size == null) return;
        float width = size.getWidth(); float height = size.getHeight();
        // Non-finite, zero or negative sizes are rejected, and so is a size already mapped, so
        // duplicates keep their first layout.
        if (!Float.isFinite(width) || !Float.isFinite(height) || width <= 0f || height <= 0f
                || views.containsKey(size)) return;
        final float icon;
        if (Float.isFinite(width) && Float.isFinite(height) && width > 0f && height > 0f) {
            float minimum = Math.min(width, height);
            // Shrink the smaller side by a margin of up to 4 and clamp the result to 1..128.
            float margin = Math.min(4f, Math.max(0f, minimum - 1f));
            // Worked sizes: 100×60 gives minimum 60, margin 4 and icon 56. For 2×2 the margin is 1
            // and the icon is 1. For 300×200 the result is 196, clamped to 128.
            float maximum = Math.min(128f, Math.max(1f, minimum - margin));
            icon = maximum;
        } else {
            icon = 48f;
        }
        // Every mapped size uses the compact layout, sized to the computed box.
        views.put(size, buildViews(c, R.layout.widget_command_compact, entry, pending, icon));
    }

    public static float getFloatOption(Bundle options, String key, float fallback) {
        if (options == null) return fallback;
        // A missing key yields the rounded fallback, and a zero or negative stored value also
        // falls back. For example, a missing "appWidgetMinWidth" gives 57.
        int value = options.getInt(key, Math.round(fallback));
        return value > 0 ? value : fallback;
    }

    /**
     * A null entry renders the placeholder text. A null compactIconSize, as on the pre-API-31
     * path, leaves the layout's own sizes in place.
     */
    public static RemoteViews buildViews(Context c, int layout, CommandEntry entry,
                                         PendingIntent pending, Float compactIconSize) {
        RemoteViews views = new RemoteViews(c.getPackageName(), layout);
        if (entry != null) {
            views.setTextViewText(R.id.widget_icon, IconMap.iconFor(entry.icon));
            // The sanitized title is used for both the visible text and the spoken description.
            String title = VaultBiometrics.sanitizeCommandTitle(entry.title);
            views.setTextViewText(R.id.widget_title, title);
            views.setContentDescription(R.id.widget_root, "Run ".concat(title));
        } else {
            views.setTextViewText(R.id.widget_icon, "×"); views.setTextViewText(R.id.widget_title, "Choose command");
            views.setContentDescription(R.id.widget_root, "Choose a protected command");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && compactIconSize != null) {
            float width = compactIconSize;
            float height = compactIconSize;
            // Size the compact layout to the computed box.
            LayoutHelper.setLayoutWidth(views, width); LayoutHelper.setLayoutHeight(views, height);
            // Text steps up with width: 40 gives 10sp, 56 gives 12sp, 80 gives 14sp and 100 gives
            // 16sp. Widths under 68 allow two title lines, and wider ones allow three.
            float title = width < 46f ? 10f : width < 68f ? 12f : width < 92f ? 14f : 16f;
            views.setTextViewTextSize(R.id.widget_title, TypedValue.COMPLEX_UNIT_SP, title);
            float icon = width < 60f ? 8f : width < 92f ? 10f : 12f;
            views.setTextViewTextSize(R.id.widget_icon, TypedValue.COMPLEX_UNIT_SP, icon);
            views.setInt(R.id.widget_title, "setMaxLines", width < 68f ? 2 : 3);
        }
        // The whole root view is the tap target.
        views.setOnClickPendingIntent(R.id.widget_root, pending);
        return views;
    }
}
