package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import app.obtavik.secure.SettingsActivity;

public final class SettingsDialogShowListener implements DialogInterface.OnShowListener {
    
    public final EditText passphraseField;
    public final TextView message;
    public final AlertDialog dialog;
    public final SettingsActivity activity;
    public final boolean createMode;

    public SettingsDialogShowListener(AlertDialog dialog, EditText passphraseField, TextView statusView, SettingsActivity activity, boolean reset) {
        this.activity = activity;
        this.dialog = dialog;
        this.passphraseField = passphraseField;
        this.message = statusView;
        this.createMode = reset;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new BiometricResetClickListener(this.dialog, this.passphraseField, this.message, this.activity, this.createMode));
    }
}
