/*
 * Clears the three passphrase inputs of a dialog when it is dismissed, so the typed current, new
 * and confirming passphrases do not remain in the fields after the dialog closes, however it was
 * closed.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

public final class ClearFieldsOnDismiss implements DialogInterface.OnDismissListener {

	public final EditText currentInput;
	public final EditText newInput;
	public final EditText confirmInput;

	public ClearFieldsOnDismiss(EditText currentInput, EditText newInput, EditText confirmInput) {
		this.currentInput = currentInput;
		this.newInput = newInput;
		this.confirmInput = confirmInput;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		UiStyles.clearSensitiveText(currentInput);
		UiStyles.clearSensitiveText(newInput);
		UiStyles.clearSensitiveText(confirmInput);
	}
}
