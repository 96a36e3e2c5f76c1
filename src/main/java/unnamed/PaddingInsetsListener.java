/*
 * Pads a view by fixed base padding plus the current system bar and display cutout insets,
 * whenever insets are dispatched.
 */
package unnamed;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

public final class PaddingInsetsListener implements View.OnApplyWindowInsetsListener {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public PaddingInsetsListener(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View root, WindowInsets windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        // The base values never change, so repeated dispatches replace the padding instead of
        // adding to it; a base of 16 with a 24 px top bar gives 40.
        root.setPadding(this.left + insets.left, this.top + insets.top, this.right + insets.right, this.bottom + insets.bottom);
        // The insets are returned unconsumed, so child views still receive them.
        return windowInsets;
    }
}
