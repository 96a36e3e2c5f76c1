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

    public SettingsDialogShowListener(AlertDialog dialog, EditText passphraseField, TextView message, SettingsActivity activity, boolean createMode) {
        this.activity = activity;
        this.dialog = dialog;
        this.passphraseField = passphraseField;
        this.message = message;
        this.createMode = createMode;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int bitMask = SettingsActivity.NONE;
        // -1 is DialogInterface.BUTTON_POSITIVE.
        this.dialog.getButton(-1).setOnClickListener(new BiometricResetClickListener(this.dialog, this.passphraseField, this.message, this.activity, this.createMode));
    }
}
