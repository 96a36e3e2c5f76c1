package unnamed;

import android.view.View;

/**
 * This listener has no state, so one instance can be shared by any number of views.
 */
public final class NoOpClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        // Clicks are consumed without any action.
    }
}
