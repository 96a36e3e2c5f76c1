/*
 * Reorders the activity's entry list live while a row is dragged over the list view, identifying
 * the row by the String id carried as the drag's local state. Rows move in memory on each location
 * event; only a drop saves the new order, by handing the id list to an ActionRunnable on a
 * vault-reorder thread, while a drag that ends without a drop calls refreshEntries.
 */
package unnamed;

import android.view.DragEvent;
import android.view.View;
import android.widget.ListView;

import app.obtavik.secure.MainActivity;

import java.util.ArrayList;

public final class ReorderDragListener implements View.OnDragListener {
    public final MainActivity activity;

    public ReorderDragListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public final boolean onDrag(View view, DragEvent event) {
        ArrayList data = activity.entries;
        Object state = event.getLocalState();
        // Drags whose local state is not a String id are refused and ignored.
        if (!(state instanceof String)) return false;
        String id = (String) state;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // The drag is refused while dragInProgress is set or when the id is no longer in the
                // list.
                if (activity.dragInProgress || activity.indexOfEntry(id) < 0) return false;
                activity.draggedEntryId = id; activity.orderChanged = false; return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                if (!id.equals(activity.draggedEntryId)) return false;
                int x = (int) event.getX(), y = (int) event.getY();
                int from = activity.indexOfEntry(activity.draggedEntryId);
                if (from >= 0 && data.size() >= 2) {
                    int target = activity.entryList.pointToPosition(x, y);
                    if (target == ListView.INVALID_POSITION) {
                        // A point above the list snaps to the first row and one below it to the
                        // last; a point inside the view that hits no row stays invalid and moves
                        // nothing.
                        if (y < 0) target = 0;
                        else if (y > activity.entryList.getHeight()) target = data.size() - 1;
                    }
                    if (target != ListView.INVALID_POSITION && target != from) {
                        CommandEntry moved = (CommandEntry) data.remove(from);
                        // After the removal the list is one shorter, so the clamp keeps the index
                        // within 0..size; with four rows, dragging from 1 to 3 leaves size 3 and
                        // inserts at 3, the end.
                        data.add(Math.max(0, Math.min(target, data.size())), moved);
                        activity.entryAdapter.notifyDataSetChanged();
                    }
                }
                float dragY = event.getY();
                // Within 56dp of the top or bottom edge, each location event scrolls the list 18dp
                // toward that edge.
                int edge = UiStyles.dp(activity, 56);
                if (dragY < edge) activity.entryList.scrollListBy(-UiStyles.dp(activity, 18));
                else if (dragY > activity.entryList.getHeight() - edge) activity.entryList.scrollListBy(UiStyles.dp(activity, 18));
                return true;
            case DragEvent.ACTION_DROP:
                if (!id.equals(activity.draggedEntryId)) return false;
                // orderChanged stops DRAG_ENDED from reloading, and dragInProgress refuses new
                // drags.
                activity.orderChanged = true; activity.dragInProgress = true;
                ArrayList<String> ids = new ArrayList<>();
                for (Object o : data) ids.add(((CommandEntry) o).id);
                new Thread(new ActionRunnable(activity, ids, 1), "vault-reorder").start();
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                if (!activity.orderChanged) activity.refreshEntries();
                activity.draggedEntryId = null; activity.orderChanged = false; return true;
            default:
                return true;
        }
    }
}
