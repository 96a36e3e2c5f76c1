package unnamed;

import app.obtavik.secure.MainActivity;
import app.obtavik.secure.SettingsActivity;

public final class StartupRunnable implements Runnable {
    public final int kind;

    public StartupRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                int i = MainActivity.UNSET;
                break;
            }
            default: {
                int i = SettingsActivity.DEFAULT_STATE;
                break;
            }
        }
    }
}
