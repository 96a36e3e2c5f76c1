/*
 * Wires the dialog's positive button once the dialog is shown, because AlertDialog.getButton
 * returns null before the dialog has been created. Setting a listener on the button itself
 * replaces the default handler, so that click no longer dismisses the dialog on its own.
 * ClickHandler receives the session, passphrase field, status view, done flag and payload.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DialogShowListener3 implements DialogInterface.OnShowListener {
    public final SelectionBaseActivity context;
     public final TextView statusView;
    public final EditText passphraseField;
     public final AuthSession session;
     public final AtomicBoolean done;
     public final AlertDialog dialog;
     public final byte[] data;

     public DialogShowListener3(SelectionBaseActivity activity, AuthSession authSession, AlertDialog alertDialog, EditText editText, TextView textView, AtomicBoolean doneFlag, byte[] payload) {
         this.dialog = alertDialog;
         this.passphraseField = editText;
         this.statusView = textView;
         this.data = payload;
         this.context = activity;
         this.session = authSession;
         this.done = doneFlag;
     }

     @Override
     public final void onShow(DialogInterface dialogInterface) {
         // Every stored reference is forwarded unchanged, so ClickHandler shares the same done
         // flag and payload array.
         this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ClickHandler(this.context, this.session, this.dialog, this.passphraseField, this.statusView, this.done, this.data));
     }
 }
