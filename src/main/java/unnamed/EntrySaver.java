/*
 * Vault consumer that either adds a new command entry or rewrites an existing one with the given
 * title, icon, command and flags. entryIds is a one-element array used both ways: a null id means
 * create, and after creating, the new id is written back so the caller can read it.
 */
package unnamed;

import app.obtavik.secure.EntryActivity;

import java.util.ArrayList;

public final class EntrySaver implements VaultConsumer {
    public final EntryActivity activity;
    public final String[] entryIds;
    public final String title;
    public final String icon;
    public final char[] command;
    public final boolean pauseAfterRun;
    public final boolean notifyWhenFinished;
    public final boolean hideTerminalOutput;

    public EntrySaver(EntryActivity activity, String[] entryIds, String title, String icon, char[] command, boolean pauseAfterRun, boolean notifyWhenFinished, boolean hideTerminalOutput) {
        this.activity = activity;
        this.entryIds = entryIds;
        this.title = title;
        this.icon = icon;
        this.command = command;
        this.pauseAfterRun = pauseAfterRun;
        this.notifyWhenFinished = notifyWhenFinished;
        this.hideTerminalOutput = hideTerminalOutput;
    }

    @Override
    public final void accept(VaultData data) throws VaultException {
        final ArrayList<CommandEntry> entries = data.entries;
        final String id = entryIds[0];
        if (id == null) {
            // The vault holds at most 200 entries: with 199 the add goes ahead and makes 200,
            // while with 200 it is refused.
            if (entries.size() >= 200) {
                BiometricKeySource.fail("The vault is full");
                return;
            }
            final CommandEntry entry = VaultCrypto.newEntry(activity.vaultKey, title, icon, command, pauseAfterRun, notifyWhenFinished, hideTerminalOutput);
            entries.add(entry);
            // Because the id is stored back, running this consumer again updates the entry just
            // added instead of adding a duplicate.
            entryIds[0] = entry.id;
            return;
        }
        final CommandEntry existing = data.findEntry(id);
        if (existing == null) {
            BiometricKeySource.fail("Entry no longer exists");
            return;
        }
        existing.title = title;
        existing.icon = icon;
        existing.pauseAfterRun = pauseAfterRun;
        existing.notifyWhenFinished = notifyWhenFinished;
        existing.hideTerminalOutput = hideTerminalOutput;
        // The edit time is set only on update; a new entry gets whatever newEntry assigns.
        existing.modifiedAt = System.currentTimeMillis();
        VaultCrypto.encryptCommand(activity.vaultKey, existing, command);
    }
}
