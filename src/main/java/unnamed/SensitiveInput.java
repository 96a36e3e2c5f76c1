/*
 * Marks an EditText's content as sensitive data for accessibility services.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;

public abstract class SensitiveInput {

    public static void markDataSensitive(EditText field) {
        field.setAccessibilityDataSensitive(View.ACCESSIBILITY_DATA_SENSITIVE_YES);
    }
}
