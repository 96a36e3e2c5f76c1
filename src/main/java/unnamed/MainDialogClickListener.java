/*
 * Handles clicks from the main screen's dialogs, and the kind fixed at construction decides how
 * host and payload are cast and which branch runs. Kind 0 handles the menu for one command entry:
 * run, edit, confirm delete, or build a dialog of copyable fields. Its delete confirmation creates
 * a kind 1 listener holding the same activity and entry, so the unlock for deletion starts only
 * from that second dialog. Any other kind treats host as a shared AtomicBoolean and payload as an
 * AuthSession to finish.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.obtavik.secure.EntryActivity;
import app.obtavik.secure.MainActivity;
import app.obtavik.secure.RunEntryActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object host;
    public final Object payload;

    public MainDialogClickListener(Object host, Object payload, int kind) {
        this.kind = kind;
        this.host = host;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Host and payload are unchecked Objects, so a kind paired with the wrong types fails with
        // ClassCastException here.
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) host;
                CommandEntry entry = (CommandEntry) payload;
                // Here which is the chosen item index; any value other than 0, 1 or 2, including a
                // negative button code, falls through to the fields dialog.
                if (which == 0) {
                    activity.startActivity(RunEntryActivity.createLaunchIntent(activity, entry.id));
                } else if (which == 1) {
                    String editId = entry.id;
                    Intent intent = new Intent(activity, EntryActivity.class);
                    // A null id starts EntryActivity with no entry_id extra at all.
                    if (editId != null) {
                        intent.putExtra("entry_id", editId);
                    }
                    activity.startActivity(intent);
                } else if (which == 2) {
                    // Cancel has a null listener and only dismisses, so the delete path runs only
                    // from the Delete button.
                    UiStyles.showDialog(new AlertDialog.Builder(activity)
                            .setTitle("Delete protected command?")
                            .setMessage("Command: " + VaultBiometrics.sanitizeCommandTitle(entry.title)
                                    + "\n\nThis removes the encrypted command from the active vault.")
                            .setPositiveButton("Delete", new MainDialogClickListener(activity, entry, 1))
                            .setNegativeButton("Cancel", null));
                } else {
                    String packageName = activity.getPackageName();
                    String action = VaultBiometrics.runEntryAction(packageName);
                    // The extra is written as one key:value string, so the id "a1" gives
                    // "entry_id:a1".
                    String taskerExtra = "entry_id:" + entry.id;
                    LinearLayout refs = new LinearLayout(activity);
                    refs.setOrientation(LinearLayout.VERTICAL);
                    // The padding is given in dp and converted to pixels for this device, so the
                    // inset matches across screen densities.
                    int pad = UiStyles.dp(activity, 8);
                    int vPad = UiStyles.dp(activity, 4);
                    refs.setPadding(pad, vPad, pad, vPad);
                    TextView intro = UiStyles.createTextView(activity, "In Tasker, add a Send Intent action. Copy each value below into the matching field, then set Target to Broadcast Receiver.", 13, UiStyles.COLOR_TEXT_MUTED);
                    intro.setLineSpacing(0, 1.05f);
                    refs.addView(intro, UiStyles.matchWidthLayoutParams());
                    UiStyles.addSpacer(refs, 12);
                    activity.addCopyRow(refs, "Action", action);
                    activity.addCopyRow(refs, "Package", packageName);
                    activity.addCopyRow(refs, "Extra", taskerExtra);
                    TextView note = UiStyles.createTextView(activity, "This posts an authentication notification; it does not run unattended.", 12, UiStyles.COLOR_TEXT_MUTED);
                    note.setLineSpacing(0, 1.05f);
                    refs.addView(note, UiStyles.matchWidthLayoutParams());
                    ScrollView refScroller = new ScrollView(activity);
                    refScroller.addView(refs);
                    // Copy all is given no click listener here; the show listener below receives
                    // the dialog, package name and entry, and is set before show() so that it
                    // fires.
                    AlertDialog refDialog = UiStyles.createSecureDialog(new AlertDialog.Builder(activity)
                            .setTitle("Tasker fields")
                            .setView(refScroller)
                            .setPositiveButton("Copy all", null)
                            .setNegativeButton("Close", null));
                    refDialog.setOnShowListener(new DialogShowListener2(activity, refDialog, packageName, entry));
                    refDialog.show();
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) host;
                CommandEntry entry = (CommandEntry) payload;
                String entryId = entry.id;
                // The describer and the task are both built with code 4 and the entry's id or
                // entry, so these values must agree with what they expect for a delete.
                VaultBiometrics.runBiometricUnlock(activity, new CommandDescriber(4, entryId), new BiometricPolicyTask(activity, entry, 4));
                return;
            }
            default: {
                AtomicBoolean once = (AtomicBoolean) host;
                AuthSession auth = (AuthSession) payload;
                // compareAndSet lets only the first click sharing this flag call finish(), even if
                // several buttons or repeated taps arrive.
                if (once.compareAndSet(false, true)) {
                    auth.finish();
                }
                return;
            }
        }
    }
}
