/*
 * Attaches the validating click listener to the dialog's positive button once the dialog is shown,
 * passing through the inputs, status view, expected confirmation text and reset flag. A listener
 * set directly on the button replaces the default one that dismisses the dialog, so a failed check
 * leaves the dialog open.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import app.obtavik.secure.SettingsActivity;

public final class ResetDialogOnShowListener implements DialogInterface.OnShowListener {
    public final SettingsActivity activity;
    public final AlertDialog dialog;
    public final EditText passphraseInput;
    public final EditText confirmInput;
    public final String expectedText;
    public final TextView statusView;
    public final boolean reset;

    public ResetDialogOnShowListener(AlertDialog dialog, EditText passphraseInput, EditText confirmInput, TextView statusView, SettingsActivity activity, String expectedText, boolean reset) {
        this.activity = activity;
        this.dialog = dialog;
        this.passphraseInput = passphraseInput;
        this.confirmInput = confirmInput;
        this.expectedText = expectedText;
        this.statusView = statusView;
        this.reset = reset;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // AlertDialog creates its buttons only when the dialog is shown, which is why the lookup
        // happens in onShow.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ResetClickListener(dialog, this.passphraseInput, this.confirmInput, this.statusView, this.activity, this.expectedText, this.reset));
    }
}
