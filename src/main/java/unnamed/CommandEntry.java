package unnamed;

/**
 * One protected command as stored in the vault; VaultData.toJson and fromJson map these fields to
 * the entry's JSON keys. The command itself is only held encrypted, under the entry's data key.
 */
public final class CommandEntry {
    public String id;
    public String title;
    public String icon;
    public String dekIv;
    public String dekCiphertext;
    public String commandIv;
    public String commandCiphertext;
    public boolean pauseAfterRun;
    public boolean notifyWhenFinished;
    public boolean hideTerminalOutput;
    public long createdAt;
    public long modifiedAt;
}
