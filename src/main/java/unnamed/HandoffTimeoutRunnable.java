/*
 * Runs one of three outcomes for a HandoffCompleter, chosen by action: 1 quietly finishes the
 * activity, 2 reports invalid Bash syntax, and any other value reports the handoff timeout as
 * terminal.
 */
package unnamed;

import app.obtavik.secure.RunEntryActivity;

public final class HandoffTimeoutRunnable implements Runnable {
    public final int action;
    public final HandoffCompleter handoff;

    public HandoffTimeoutRunnable(int action, HandoffCompleter handoff) {
        this.action = action;
        this.handoff = handoff;
    }

    @Override public final void run() {
        // Action 1 claims the same completed flag as complete, so it does nothing once a message
        // was delivered; it clears any parked message instead of showing one.
        if (action == 1) {
            if (handoff.completed.compareAndSet(false, true)) {
                final RunEntryActivity activity = handoff.handoffState.activity;
                activity.handedOff = false;
                activity.resumeState.activity = null;
                activity.releaseEntryLock();
                if (!activity.isFinishing() && !activity.isDestroyed()) activity.finish();
            }
        } else if (action == 2) {
            handoff.complete("The command has invalid Bash syntax.", false);
        } else {
            handoff.complete("Termux did not complete the one-time handoff within 12 seconds.\n\n" + "If Termux did not open in the foreground, Android may have blocked it. Check that Display over other apps " + "is enabled for Termux.\n\n" + "If Termux opened, startup or superuser approval may have taken too long. After checking the applicable " + "cause, return to Termux Vault and try again.", true);
        }
    }
}
