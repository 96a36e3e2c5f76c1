/*
 * Static wrappers over Android calls: building RemoteViews from a map, asking a window to hide
 * overlay windows, and sizing the background view of a RemoteViews.
 */
package unnamed;

import android.util.ArrayMap;
import android.util.TypedValue;
import android.view.Window;
import android.widget.RemoteViews;

public abstract class LayoutHelper
{
    public static RemoteViews createRemoteViews(ArrayMap arrayMap)
    {
        return new RemoteViews(arrayMap);
    }

    public static void hideOverlayWindows(Window window)
    {
        window.setHideOverlayWindows(true);
    }

    public static void hideOverlayWindowsCompat(Window window)
    {
        window.setHideOverlayWindows(true);
    }

    public static void setLayoutHeight(RemoteViews views, float height)
    {
        // Only the view with id android.R.id.background is resized, and the value is taken in dp.
        views.setViewLayoutHeight(android.R.id.background, height, TypedValue.COMPLEX_UNIT_DIP);
    }

    public static void setLayoutWidth(RemoteViews views, float width)
    {
        views.setViewLayoutWidth(android.R.id.background, width, TypedValue.COMPLEX_UNIT_DIP);
    }
}
