/*
 * On a long press of a list row, opens a dialog titled with the entry's sanitized title that
 * offers Run, Edit, Delete and Tasker ID.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import app.obtavik.secure.MainActivity;

public final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final MainActivity activity;

    public ItemLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        CommandEntry entry = activity.entries.get(position);
        String[] labels = { "Run", "Edit", "Delete", "Tasker ID" };
        UiStyles.showDialog(new AlertDialog.Builder(activity).setTitle(VaultBiometrics.sanitizeCommandTitle(entry.title)).setItems(labels, new MainDialogClickListener(activity, entry, 0)));
        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }
}
