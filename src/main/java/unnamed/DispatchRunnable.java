package unnamed;

import app.obtavik.secure.MainActivity;
import app.obtavik.secure.RunEntryActivity;

/**
 * Runnable that switches on mode; used for posted cancel and timeout tasks. Owners remove this
 * exact instance from deferredRunnables, so each owner keeps a single instance.
 */
public final class DispatchRunnable implements Runnable {
    public final int mode;
    public final Object target;

    public DispatchRunnable(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ((CancelableSession) target).cancel();
                break;
            case 1: {
                MainActivity activity = (MainActivity) target;
                activity.requestRequiredPermissions();
                break;
            }
            // Finishes the guard with fallback false and dismisses its dialog.
            case 2:
                ((DialogGuard) target).finish(false, true);
                break;
            case 3: {
                RunEntryActivity launcher = (RunEntryActivity) target;
                launcher.abortLaunch();
                break;
            }
            case 4:
                // Here target must be a byte array. It is zeroed in place.
                CryptoUtil.wipe((byte[]) target);
                break;
            default:
                ((AuthSession) target).finish();
        }
    }
}
