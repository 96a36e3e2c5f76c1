package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import app.obtavik.secure.SettingsActivity;

/**
 * Wires the reset dialog's positive button once the dialog is shown.
 */
public final class ResetDialogOnShowListener implements DialogInterface.OnShowListener {
    public final SettingsActivity activity;
    public final AlertDialog dialog;
    public final EditText passphraseInput;
    public final EditText confirmInput;
    public final String expectedText;
    public final TextView statusView;
    public final boolean reset;

    public ResetDialogOnShowListener(AlertDialog alertDialog, EditText editText, EditText editText2, TextView textView, SettingsActivity settingsActivity, String str, boolean z) {
        this.activity = settingsActivity;
        this.dialog = alertDialog;
        this.passphraseInput = editText;
        this.confirmInput = editText2;
        this.expectedText = str;
        this.statusView = textView;
        this.reset = z;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int i = SettingsActivity.NONE;
        AlertDialog dialog = this.dialog;
        // The button exists only after the dialog is shown, so it is fetched here. A listener set
        // directly on the button also stops the dialog from dismissing itself on click.
        dialog.getButton(-1).setOnClickListener(new ResetClickListener(dialog, this.passphraseInput, this.confirmInput, this.statusView, this.activity, this.expectedText, this.reset));
    }
}
