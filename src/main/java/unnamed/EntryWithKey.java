package unnamed;

/**
 * Pairs an entry with key bytes. The array is stored as given.
 */
public final class EntryWithKey {
    public final CommandEntry entry;
    public final byte[] key;

    public EntryWithKey(CommandEntry entryRecord, byte[] keyBytes) {
        entry = entryRecord;
        key = keyBytes;
    }
}
