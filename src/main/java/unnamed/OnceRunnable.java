package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Aborts the unlock unless another handler has already claimed the shared done flag. Both modes
 * behave the same.
 */
public final class OnceRunnable implements Runnable {
    
    public final int mode;
    public final AtomicBoolean done;
    public final byte[] data;
    public final byte[] key;
    public final CancelableSession callback;

    public OnceRunnable(AtomicBoolean done, byte[] data, byte[] key, CancelableSession callback, int mode) {
        this.mode = mode;
        this.done = done;
        this.data = data;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int currentMode = this.mode;
        CancelableSession session = this.callback;
        byte[] keyBytes = this.key;
        byte[] dataBytes = this.data;
        AtomicBoolean doneFlag = this.done;
        switch (currentMode) {
            case 0:
                // compareAndSet lets only the first outcome act. A later call finds done already
                // true and does nothing.
                if (doneFlag.compareAndSet(false, true)) {
                    BiometricUnlock.abortUnlock(dataBytes, keyBytes, session);
                    return;
                }
                return;
            default:
                if (doneFlag.compareAndSet(false, true)) {
                    BiometricUnlock.abortUnlock(dataBytes, keyBytes, session);
                    return;
                }
                return;
        }
    }
}
