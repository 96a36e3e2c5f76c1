package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import app.obtavik.secure.EntryActivity;
import app.obtavik.secure.SettingsActivity;
import app.obtavik.secure.SetupActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickHandler(Object obj, int i) {
        super();
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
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
                // 268468224 is FLAG_ACTIVITY_NEW_TASK (0x10000000) | FLAG_ACTIVITY_CLEAR_TASK
                // (0x8000): setup starts in a fresh task, and the existing back stack is dropped.
                Intent addFlags = new Intent(settingsActivity, SetupActivity.class).addFlags(268468224);
                settingsActivity.startActivity(addFlags);
                settingsActivity.finish();
            }
            break;
        }
    }
}
