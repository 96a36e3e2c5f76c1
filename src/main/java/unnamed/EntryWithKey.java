package unnamed;

/**
 * Pairs an entry with its decrypted command bytes. The array is stored as given.
 */
public final class EntryWithKey {
    public final CommandEntry entry;
    public final byte[] commandBytes;

    public EntryWithKey(CommandEntry entryRecord, byte[] commandPlaintext) {
        entry = entryRecord;
        commandBytes = commandPlaintext;
    }
}
