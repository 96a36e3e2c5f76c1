/*
 * Dialog button handler whose kind picks the action: 0 runs the given ActionRunnable directly on
 * the click thread, 1 finishes the entry screen, and any other value opens setup and finishes the
 * settings screen.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import app.obtavik.secure.EntryActivity;
import app.obtavik.secure.SettingsActivity;
import app.obtavik.secure.SetupActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickHandler(Object target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The which argument is ignored, so every button wired to this handler does the same
        // thing.
        switch (kind) {
            case 0:
                ((ActionRunnable) target).run();
                return;
            case 1: {
                final EntryActivity entryActivity = (EntryActivity) target;
                entryActivity.finish();
                return;
            }
            default: {
                final SettingsActivity settingsActivity = (SettingsActivity) target;
                // Setup starts in a fresh task, and the existing back stack is dropped.
                Intent intent = new Intent(settingsActivity, SetupActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                settingsActivity.startActivity(intent);
                settingsActivity.finish();
            }
            break;
        }
    }
}
