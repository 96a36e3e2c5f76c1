/*
 * Posted as a Runnable, it finds an About section view by key, scrolls to it with or without
 * animation, and gives it focus. It then sends a focus event for accessibility services.
 */
package unnamed;

import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import app.obtavik.secure.AboutActivity;

/** Scrolls one About section into view and moves focus to it. */
public final class ScrollToViewRunnable implements Runnable {
    public final AboutActivity activity;
    public final String key;
    public final boolean smooth;

    public ScrollToViewRunnable(AboutActivity activity, String key, boolean smooth) {
        this.activity = activity;
        this.key = key;
        this.smooth = smooth;
    }

    @Override
    public void run() {
        TextView target = (TextView) activity.sectionViews.get(key);
        // An unknown key or a section not yet built does nothing.
        if (target == null) return;
        // This leaves an 8 dp margin above the section, clamped at 0. Example: at density 2, top
        // 100 px minus 16 px gives 84.
        int position = Math.max(0, target.getTop() - UiStyles.dp(activity, 8));
        if (smooth) activity.scrollView.smoothScrollTo(0, position);
        else activity.scrollView.scrollTo(0, position);
        target.requestFocus();
        target.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }
}
