/*
 * Finishes a Termux handoff at most once: the first caller to flip the shared AtomicBoolean wins,
 * and HandoffTimeoutRunnable races on the same flag. The winner drops the stored completion
 * request, releases the activity's entry lock, and then either parks the message in the activity's
 * resumeState slot or shows it at once in an error dialog.
 */
package unnamed;

import android.content.Context;

import app.obtavik.secure.RunEntryActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class HandoffCompleter {
    public final AtomicBoolean completed;
    public final RunEntryCallback handoffState;
    public final RunEntryActivity activity;
    public final BiometricPolicyTask request;

    public HandoffCompleter(AtomicBoolean completed, RunEntryCallback handoffState, RunEntryActivity activity, BiometricPolicyTask request) {
        this.completed = completed;
        this.handoffState = handoffState;
        this.activity = activity;
        this.request = request;
    }

    public final void complete(String message, boolean terminal) {
        if (completed.compareAndSet(false, true)) {
            // The stored request is removed only when its key is a 16-character hex string;
            // commit() writes synchronously while requestLock is held.
            if (request != null && VaultBiometrics.isHexOfLength(16, (String) request.first)) {
                synchronized (VaultBiometrics.requestLock) {
                    activity.getSharedPreferences("completion-requests", Context.MODE_PRIVATE).edit().remove((String) request.first).commit();
                }
            }
            final RunEntryActivity activity = handoffState.activity;
            activity.handedOff = false; activity.releaseEntryLock();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                SetupToggleCallback slot = activity.resumeState;
                SetupToggleCallback queued = new SetupToggleCallback(message, terminal);
                // Until the activity is ready the message is parked in its slot
                if (!slot.keepProtectedGlobally) { slot.activity = queued; queued = null; }
                // queued is still non-null only when slot.keepProtectedGlobally was set, and then
                // the dialog gets the message and the terminal flag directly.
                if (queued != null) activity.showErrorDialog((String) queued.activity, queued.keepProtectedGlobally);
            }
        }
    }

}
