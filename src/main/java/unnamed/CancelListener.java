/*
 * Runs one of two cleanup actions when a dialog is cancelled, chosen by which constructor built
 * it. The AtomicBoolean it receives can be shared with the dialog's button listeners, so only the
 * first handler to claim it acts.
 */
package unnamed;

import android.content.DialogInterface;

import app.obtavik.secure.SetupActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    /**
     * The target is cast to SetupActivity or AuthSession according to mode, so it must match the
     * constructor that set that mode.
     */
    public final Object target;
    public final AtomicBoolean handled;

    /**
     * Mode 0 clears setup secrets on cancel; the other constructor finishes the auth session.
     */
    public CancelListener(SetupActivity target, AtomicBoolean handled) {
        mode = 0;
        this.target = target;
        this.handled = handled;
    }

    public CancelListener(AtomicBoolean handled, AuthSession target) {
        mode = 1;
        this.handled = handled;
        this.target = target;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        switch (mode) {
            case 0:
                // compareAndSet lets only the first claimant run, so a cancel that follows a
                // handled button press does nothing.
                if (handled.compareAndSet(false, true)) {
                    ((SetupActivity) target).clearSecretsAndLaunch(false);
                }
                break;
            default:
                if (handled.compareAndSet(false, true)) {
                    ((AuthSession) target).finish();
                }
                break;
        }
    }
}
