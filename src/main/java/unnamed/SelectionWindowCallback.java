/*
 * Wraps a Window.Callback for a given window so that window gets the same touch filtering and
 * action-mode tracking as the activity itself. Touch events go through the activity's handleTouch
 * with this wrapper's own StateFlags, and action-mode start and finish update the activity's
 * shared selectionTracker. Every other callback is passed to the wrapped callback unchanged, along
 * with its result.
 */
package unnamed;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import java.util.IdentityHashMap;
import java.util.List;

public final class SelectionWindowCallback implements Window.Callback {
    public final SelectionBaseActivity activity;
    public final Window.Callback callback;
    public final Window window;
    /**
     * Kept apart from the activity's touchState, so a blocked gesture in one window neither blocks
     * nor unblocks a gesture in the other.
     */
    public final StateFlags touchState = new StateFlags();

    public SelectionWindowCallback(SelectionBaseActivity activity, Window window, Window.Callback callback) {
        this.activity = activity;
        this.window = window;
        this.callback = callback;
    }

    @Override public final boolean dispatchGenericMotionEvent(MotionEvent event) { return callback.dispatchGenericMotionEvent(event); }
    @Override public final boolean dispatchKeyEvent(KeyEvent event) { return callback.dispatchKeyEvent(event); }
    @Override public final boolean dispatchKeyShortcutEvent(KeyEvent event) { return callback.dispatchKeyShortcutEvent(event); }
    @Override public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) { return callback.dispatchPopulateAccessibilityEvent(event); }
    /**
     * When handleTouch returns false, the event is dropped and the wrapped callback never sees it.
     */
    @Override public final boolean dispatchTouchEvent(MotionEvent event) { if (!activity.handleTouch(window, event, touchState)) return false; return callback.dispatchTouchEvent(event); }
    @Override public final boolean dispatchTrackballEvent(MotionEvent event) { return callback.dispatchTrackballEvent(event); }
    /**
     * The mode is forgotten in the shared tracker before the wrapped callback hears of the finish.
     */
    @Override public final void onActionModeFinished(ActionMode mode) { activity.selectionTracker.forgetActionMode(mode); callback.onActionModeFinished(mode); }
    /**
     * The wrapped callback runs first. Then the focused view of this window, not the activity's,
     * is checked; if it is a TextView holding a selection, its mode is recorded so that
     * handleTouch for a later press in this window can finish it.
     */
    @Override public final void onActionModeStarted(ActionMode mode) { callback.onActionModeStarted(mode); View focus = window.getCurrentFocus(); if (focus instanceof TextView) { TextView tv = (TextView) focus; if (VaultStore.hasSelection(tv)) ((IdentityHashMap) activity.selectionTracker.target).put(tv, mode); } }
    @Override public final void onAttachedToWindow() { callback.onAttachedToWindow(); }
    @Override public final void onContentChanged() { callback.onContentChanged(); }
    @Override public final boolean onCreatePanelMenu(int id, Menu menu) { return callback.onCreatePanelMenu(id, menu); }
    @Override public final View onCreatePanelView(int id) { return callback.onCreatePanelView(id); }
    @Override public final void onDetachedFromWindow() { callback.onDetachedFromWindow(); }
    @Override public final boolean onMenuItemSelected(int id, MenuItem item) { return callback.onMenuItemSelected(id, item); }
    @Override public final boolean onMenuOpened(int id, Menu menu) { return callback.onMenuOpened(id, menu); }
    @Override public final void onPanelClosed(int id, Menu menu) { callback.onPanelClosed(id, menu); }
    @Override public final void onPointerCaptureChanged(boolean hasCapture) { callback.onPointerCaptureChanged(hasCapture); }
    @Override public final boolean onPreparePanel(int id, View v, Menu menu) { return callback.onPreparePanel(id, v, menu); }
    @Override public final void onProvideKeyboardShortcuts(List data, Menu menu, int id) { callback.onProvideKeyboardShortcuts(data, menu, id); }
    @Override public final boolean onSearchRequested() { return callback.onSearchRequested(); }
    @Override public final void onWindowAttributesChanged(WindowManager.LayoutParams params) { callback.onWindowAttributesChanged(params); }
    @Override public final void onWindowFocusChanged(boolean hasFocus) { callback.onWindowFocusChanged(hasFocus); }
    /**
     * The wrapped callback decides how action modes start; this wrapper learns of them only
     * through onActionModeStarted.
     */
    @Override public final ActionMode onWindowStartingActionMode(ActionMode.Callback cb) { return callback.onWindowStartingActionMode(cb); }
    @Override public final boolean onSearchRequested(SearchEvent event) { return callback.onSearchRequested(event); }
    @Override public final ActionMode onWindowStartingActionMode(ActionMode.Callback cb, int type) { return callback.onWindowStartingActionMode(cb, type); }
}
