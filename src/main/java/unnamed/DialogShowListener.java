package unnamed;

// Wires the neutral button's click handler once the dialog is shown.
public final class DialogShowListener implements android.content.DialogInterface.OnShowListener {
    // The AlertDialog `dialog`; the TextView `message`.
    public final android.app.AlertDialog dialog;
    public final android.widget.TextView message;
    public DialogShowListener(android.app.AlertDialog dialog, android.widget.TextView message) {
        this.dialog = dialog;
        this.message = message;
    }
    @Override
    public final void onShow(android.content.DialogInterface unused) {
        // getButton returns null before the dialog is shown, so the neutral button is wired here,
        // replacing its default dismiss handling.
        android.app.AlertDialog dialog = this.dialog;
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener(new AboutBackupClickListener(message, dialog, 3));
    }
}
