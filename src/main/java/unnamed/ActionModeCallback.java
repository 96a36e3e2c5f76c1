/*
 * Stores the ActionMode opened for a TextView in the owner's selection tracker map, keyed by view
 * identity, but only when the view has a selection. When a mode is destroyed, it removes the entry
 * only if the map still holds that mode for the view. The callback adds no menu items and handles
 * no clicks.
 */
package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.IdentityHashMap;

public final class ActionModeCallback implements ActionMode.Callback {
    public final SelectionBaseActivity owner;
    public final TextView textView;

    public ActionModeCallback(SelectionBaseActivity owner, TextView textView) {
        this.owner = owner;
        this.textView = textView;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        if (VaultStore.hasSelection(textView)) {
            ((IdentityHashMap) owner.selectionTracker.target).put(textView, actionMode);
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false reports that the menu was not changed, so nothing needs refreshing.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        IdentityHashMap modes = (IdentityHashMap) owner.selectionTracker.target;
        // Only forget the mode if it is still the one registered for this view
        if (modes.get(textView) == actionMode) {
            modes.remove(textView);
        }
    }
}
