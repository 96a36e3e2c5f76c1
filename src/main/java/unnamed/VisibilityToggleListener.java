/*
 * Radio-group listener that shows both passphrase panels only while one given button is checked,
 * and otherwise hides them and clears their inputs.
 */
package unnamed;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class VisibilityToggleListener implements RadioGroup.OnCheckedChangeListener {
    public final RadioButton checkedButton;
    public final PassphraseField primaryPanel;
    public final PassphraseField secondaryPanel;

    public VisibilityToggleListener(RadioButton checkedButton, PassphraseField primaryPanel, PassphraseField secondaryPanel) {
        this.checkedButton = checkedButton;
        this.primaryPanel = primaryPanel;
        this.secondaryPanel = secondaryPanel;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is ignored and the state is read from checkedButton, so any change in the
        // group re-evaluates it.
        int visibility = checkedButton.isChecked() ? View.VISIBLE : View.GONE;
        primaryPanel.setVisibility(visibility);
        secondaryPanel.setVisibility(visibility);
        // Text is cleared only on hiding, so switching back shows empty fields.
        if (visibility == View.GONE) {
            UiStyles.clearSensitiveText(primaryPanel.passphraseInput);
            UiStyles.clearSensitiveText(secondaryPanel.passphraseInput);
        }
    }
}
