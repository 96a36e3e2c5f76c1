/*
 * When the dialog is shown, replaces its positive-button handler with a
 * BiometricResetClickListener built from the passphrase field, status view, activity and reset
 * flag. This is done here because getButton returns null before the dialog exists, and it stops
 * that button from dismissing the dialog by itself.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import app.obtavik.secure.SettingsActivity;

public final class SettingsDialogShowListener implements DialogInterface.OnShowListener {
    
    public final EditText passphraseInput;
    public final TextView statusView;
    public final AlertDialog dialog;
    public final SettingsActivity activity;
    /**
     * Not read here; it is passed unchanged to the click listener.
     */
    public final boolean reset;

    public SettingsDialogShowListener(AlertDialog dialog, EditText passphraseInput, TextView statusView, SettingsActivity activity, boolean reset) {
        this.activity = activity;
        this.dialog = dialog;
        this.passphraseInput = passphraseInput;
        this.statusView = statusView;
        this.reset = reset;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new BiometricResetClickListener(this.dialog, this.passphraseInput, this.statusView, this.activity, this.reset));
    }
}
