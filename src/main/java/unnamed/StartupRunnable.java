package unnamed;

public final class StartupRunnable implements Runnable {
    public final int kind;

    public StartupRunnable(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // The action for a dialog outcome that needs nothing more; both kinds do nothing.
    }
}
