/*
 * Base activity that guards text selection and touch input for its subclasses. Every touch passes
 * through handleTouch, which drops gestures arriving through an obscuring window and, on each new
 * press, collapses selections the press lands outside. selectionTracker maps each TextView to its
 * open ActionMode; entries are added in onActionModeStarted and pruned on touch. finishSelection
 * ends the session once: it runs tasks queued by deferUntilResumed, clears tracked EditTexts and
 * closes every selection.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.Path;
import android.graphics.Region;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class SelectionBaseActivity extends Activity {
    /**
     * The target of this VaultStore is read as an IdentityHashMap from TextView to ActionMode, so
     * views are matched by identity, not equals.
     */
    public final VaultStore selectionTracker = new VaultStore(8);
    public final StateFlags touchState = new StateFlags();
    public final Set<EditText> editTexts = Collections.newSetFromMap(new IdentityHashMap<EditText, Boolean>());
    public final Set<Runnable> deferredRunnables = Collections.newSetFromMap(new IdentityHashMap<Runnable, Boolean>());
    /**
     * Cleared only by finishSelection; once false, deferUntilResumed refuses tasks and
     * finishSelection does nothing.
     */
    public boolean active = true;
    public View contentView;

    @Override public final boolean dispatchTouchEvent(MotionEvent event) { if (!handleTouch(getWindow(), event, touchState)) return false; return super.dispatchTouchEvent(event); }

    /**
     * Walks the ContextWrapper chain toward its base, returning null at a context that is not a
     * wrapper or whose base is itself, which would otherwise loop forever.
     */
    public static SelectionBaseActivity from(Context context) {
        while (context != null) {
            if (context instanceof SelectionBaseActivity) return (SelectionBaseActivity) context;
            if (!(context instanceof ContextWrapper)) return null;
            Context parent = ((ContextWrapper) context).getBaseContext();
            if (parent == context) return null;
            context = parent;
        }
        return null;
    }

    public final boolean isActive() { return active && !isFinishing() && !isDestroyed(); }

    public final boolean deferUntilResumed(Runnable task) {
        if (!active || isFinishing() || isDestroyed()) return false;
        // Queued tasks run once, inside finishSelection; adding the same Runnable twice keeps one
        // copy, since the set compares by identity.
        deferredRunnables.add(task); return true;
    }

    public final void enableSelection(TextView view) {
        if (view instanceof EditText) throw new IllegalArgumentException("Editable text requires its own selection policy");
        view.setTextIsSelectable(true); view.setCustomSelectionActionModeCallback(new ActionModeCallback(this, view));
    }

    public final void finishSelection(boolean notifySessionEnded) {
        if (!active) return; active = false;
        // The tasks are copied and the set cleared before any runs, so each runs exactly once.
        ArrayList<Runnable> tasks = new ArrayList<>(deferredRunnables); deferredRunnables.clear();
        for (Runnable task : tasks) task.run();
        for (EditText view : new ArrayList<>(editTexts)) UiStyles.clearSensitiveText(view); editTexts.clear();
        IdentityHashMap modes = (IdentityHashMap) selectionTracker.target;
        ArrayList<TextView> views = new ArrayList<>(modes.size());
        ArrayList<ActionMode> actionModes = new ArrayList<>(modes.size());
        for (Object o : modes.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            views.add((TextView) entry.getKey());
            actionModes.add((ActionMode) entry.getValue());
        }
        // Entries are copied out and the map emptied before any mode is finished, so an
        // onActionModeFinished callback triggered by finish() meets an empty map rather than one
        // still being read.
        modes.clear();
        for (int i = 0; i < views.size(); i++) {
            TextView view = views.get(i);
            ActionMode mode = actionModes.get(i);
            if (mode != null) mode.finish();
            // Each surviving selection collapses to a cursor at its lower end: with start 9 and
            // end 3, the cursor lands at 3.
            if (view.isAttachedToWindow() && VaultStore.hasSelection(view)) {
                VaultStore.setCursor(view, Math.min(view.getSelectionStart(), view.getSelectionEnd()));
            }
        }
        if (notifySessionEnded) onSelectionReset();
    }

    /**
     * Empty hook for subclasses, called at the end of finishSelection only when notification is
     * requested.
     */
    public void onSelectionReset() {
    }

    /**
     * Returns false to drop the event before it reaches the views. On ACTION_DOWN only, it first
     * prunes tracked views that are detached or no longer hold a selection. It then snapshots
     * every TextView under the decor view that has a selection, noting whether any of them still
     * has a tracked action mode.
     */
    public final boolean handleTouch(Window window, MotionEvent event, StateFlags state) {
        int action = event.getActionMasked();
        boolean down = action == MotionEvent.ACTION_DOWN;
        SecretBag snapshot = null;
        if (down) {
            View root = window.getDecorView();
            IdentityHashMap modes = (IdentityHashMap) selectionTracker.target;
            Iterator it = modes.keySet().iterator();
            while (it.hasNext()) { TextView key = (TextView) it.next(); if (!key.isAttachedToWindow() || !VaultStore.hasSelection(key)) it.remove(); }
            ArrayList<TextView> views = new ArrayList<>(); VaultStore.collectSelectedTextViews(root, views);
            boolean any = false;
            for (TextView view : views) if (modes.get(view) != null) { any = true; break; }
            snapshot = new SecretBag((ArrayList) views, any);
        }
        int flags = event.getFlags();
        boolean completing = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
        boolean obscured = (flags & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;
        boolean partiallyObscured = (flags & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0;
        // defer allows a partly obscured press; it needs API 31 and a down snapshot whose closed
        // flag is set.
        boolean defer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && snapshot != null && snapshot.closed;
        // state.changed marks a gesture already blocked, and state.enabled marks one allowed
        // despite partial obscuring; both restart at each press and clear at its UP or CANCEL.
        if (down) { state.enabled = false; state.changed = false; }
        // Touches that pass through an overlaying window are dropped for the rest of the gesture
        boolean block = false;
        if (state.changed) {
            block = true;
        } else if (obscured) {
            state.enabled = false; state.changed = true; block = true;
        } else if (partiallyObscured && !state.enabled) {
            if (down && defer) state.enabled = true;
            else { state.changed = true; block = true; }
        }
        if (completing) { state.enabled = false; state.changed = false; }
        if (block) return false;
        // Only a press carries a snapshot, so unblocked moves and releases pass straight on.
        if (snapshot == null) return true;
        // A new touch outside a view's selected text collapses that selection
        for (Object o : snapshot.items) {
            TextView view = (TextView) o;
            if (!view.isAttachedToWindow() || !VaultStore.hasSelection(view)) continue;
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            Layout layout = view.getLayout();
            if (layout != null) {
                int start = view.getSelectionStart();
                int end = view.getSelectionEnd();
                if (start >= 0 && end >= 0 && start != end) {
                    Path path = new Path();
                    layout.getSelectionPath(Math.min(start, end), Math.max(start, end), path);
                    // Shifting the layout-space path by total padding minus scroll puts it in view
                    // coordinates, matching the touch point computed as raw screen position minus
                    // the view's screen location.
                    path.offset(view.getTotalPaddingLeft() - view.getScrollX(), view.getTotalPaddingTop() - view.getScrollY());
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    int x = (int) Math.floor(rawX - location[0]);
                    int y = (int) Math.floor(rawY - location[1]);
                    if (x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight()) {
                        Region clip = new Region(0, 0, view.getWidth(), view.getHeight());
                        Region selection = new Region();
                        // A press on the selected glyphs keeps the selection; setPath returns
                        // false for an empty region, which falls through to collapsing.
                        if (selection.setPath(path, clip) && selection.contains(x, y)) continue;
                    }
                }
            }
            int min = Math.min(view.getSelectionStart(), view.getSelectionEnd());
            ActionMode mode = (ActionMode) ((IdentityHashMap) selectionTracker.target).remove(view);
            if (mode != null) mode.finish();
            VaultStore.setCursor(view, min);
        }
        return true;
    }

    @Override public final void onActionModeFinished(ActionMode mode) { selectionTracker.forgetActionMode(mode); super.onActionModeFinished(mode); }

    @Override public final void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        View focus = getCurrentFocus();
        if (focus instanceof TextView) {
            TextView tv = (TextView) focus;
            if (VaultStore.hasSelection(tv)) ((IdentityHashMap) selectionTracker.target).put(tv, mode);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // Passes null instead of savedInstanceState, so no saved view state is restored when the
        // activity is recreated.
        super.onCreate(null);
        Window window = getWindow();
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) LayoutHelper.hideOverlayWindows(window);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Closes the session on destroy without calling the onSelectionReset hook.
     */
    @Override public void onDestroy() { finishSelection(false); super.onDestroy(); }

    @Override public void setContentView(View view) {
        super.setContentView(view);
        View content = findViewById(android.R.id.content);
        if (content != contentView) {
            contentView = content;
            // Padding is captured only when the content view changes, so later calls do not record
            // padding that applied insets may already have enlarged; the listener keeps the
            // original values as its base.
            final int left = content.getPaddingLeft(), top = content.getPaddingTop(), right = content.getPaddingRight(), bottom = content.getPaddingBottom();
            content.setOnApplyWindowInsetsListener(new PaddingInsetsListener(left,top,right,bottom));
        }
        content.requestApplyInsets();
    }
}
