/*
 * Holds an entry's fixed id and label together with its text, which stays mutable.
 */
package unnamed;

public final class EntryRecord {
    public final long entryId;
    public final String label;
    public String text;

    public EntryRecord(long entryId, String label, String text) {
        this.entryId = entryId;
        this.label = label;
        this.text = text;
    }
}
