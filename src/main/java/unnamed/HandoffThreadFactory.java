/*
 * Makes daemon threads named termux-vault-handoff-watchdog, so they do not keep the JVM from
 * exiting.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class HandoffThreadFactory implements ThreadFactory {
    @Override public final Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "termux-vault-handoff-watchdog");
        thread.setDaemon(true); return thread;
    }
}
