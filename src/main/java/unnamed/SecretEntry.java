package unnamed;

/**
 * One decrypted command as carried by a backup: the entry's title, icon key and settings, with the
 * command in plain characters. SecretBag owns it and wipes the command.
 */
public final class SecretEntry {
    public final String title;
    public final String icon;
    public char[] command;
    public final boolean pauseAfterRun;
    public final boolean notifyWhenFinished;
    public final boolean hideTerminalOutput;

    /**
     * The command array is held as given, not copied; the entry takes ownership of it.
     */
    public SecretEntry(String title, String icon, char[] command, boolean pauseAfterRun,
                       boolean notifyWhenFinished, boolean hideTerminalOutput) {
        this.title = title;
        this.icon = icon;
        this.command = command;
        this.pauseAfterRun = pauseAfterRun;
        this.notifyWhenFinished = notifyWhenFinished;
        this.hideTerminalOutput = hideTerminalOutput;
    }
}
