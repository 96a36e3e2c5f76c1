package unnamed;

/**
 * Pairs an entry with key bytes. The array is stored as given.
 */
public final class EntryWithKey {
    public final EntryRecord entry;
    public final byte[] key;

    public EntryWithKey(EntryRecord entryRecord, byte[] keyBytes) {
        entry = entryRecord;
        key = keyBytes;
    }
}
