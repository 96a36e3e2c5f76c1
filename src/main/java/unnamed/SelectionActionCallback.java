package unnamed;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Selection and insertion callback for a SecureEditText. Variant 0 hides the sensitive actions
 * and keeps copy and cut, which the field routes through the secure copy path; variant 1 also
 * hides copy and cut.
 */
public final class SelectionActionCallback implements ActionMode.Callback {
    public final SecureEditText field;
    public final int variant;

    public SelectionActionCallback(SecureEditText field, int variant) {
        this.field = field;
        this.variant = variant;
    }

    private void filter(Menu menu) {
        switch (variant) {
            case 0:
                SecureEditText.hideShortcutMenuItems(menu);
                break;
            default:
                SecureEditText.hideAutofillMenuItems(menu);
                break;
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        filter(menu);
        return true;
    }

    /**
     * The framework adds assist and replace items again on every prepare, so the menu is
     * filtered each time.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        filter(menu);
        return true;
    }

    /**
     * Returning false hands the item to the field's onTextContextMenuItem, which applies the same
     * rules as the menu filter.
     */
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
    }
}
