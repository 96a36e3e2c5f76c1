package unnamed;

/**
 * One authorized command ready to hand to Termux: the decrypted command bytes, the display title and
 * the entry's run options. Whoever takes commandBytes sets the field to null and wipes the array.
 */
public final class RunResult {
    public byte[] commandBytes;
    public final String title;
    public final boolean pauseOnSuccess;
    public final boolean notifyOnCompletion;
    public final boolean hideOutput;

    public RunResult(byte[] commandBytes, String title, boolean pauseOnSuccess, boolean notifyOnCompletion,
            boolean hideOutput) {
        this.commandBytes = commandBytes;
        this.title = title;
        this.pauseOnSuccess = pauseOnSuccess;
        this.notifyOnCompletion = notifyOnCompletion;
        this.hideOutput = hideOutput;
    }
}
