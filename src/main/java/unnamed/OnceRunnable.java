/*
 * Aborts a biometric unlock only if it is the first to claim the done flag. A later run, or a run
 * after another outcome has claimed the flag, does nothing.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class OnceRunnable implements Runnable {
    
    public final int mode;
    public final AtomicBoolean done;
    public final byte[] data;
    public final byte[] key;
    public final CancelableSession session;

    public OnceRunnable(AtomicBoolean done, byte[] data, byte[] key, CancelableSession session, int mode) {
        this.mode = mode;
        this.done = done;
        this.data = data;
        this.key = key;
        this.session = session;
    }

    @Override
    public final void run() {
        // Both mode branches do the same thing, so the mode value does not change the result.
        switch (mode) {
            case 0:
                if (done.compareAndSet(false, true)) {
                    BiometricUnlock.abortUnlock(data, key, session);
                    return;
                }
                return;
            default:
                if (done.compareAndSet(false, true)) {
                    BiometricUnlock.abortUnlock(data, key, session);
                    return;
                }
                return;
        }
    }
}
