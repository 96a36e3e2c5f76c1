/*
 * Cleans up when a dialog closes. Modes 0 and 1 clear an EditText's sensitive text, and any other
 * mode ends a DialogGuard with finish(false, false).
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    
    public final int mode;
    public final Object target;

    public DialogDismissListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0:
                // Modes 0 and 1 do the same thing. The target must be an EditText for those modes
                // and a DialogGuard otherwise, or the cast fails.
                EditText editText = (EditText) this.target;
                UiStyles.clearSensitiveText(editText);
                return;
            case 1:
                UiStyles.clearSensitiveText((EditText) this.target);
                return;
            default:
                ((DialogGuard) this.target).finish(false, false);
                return;
        }
    }
}
