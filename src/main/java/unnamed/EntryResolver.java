/*
 * Implements three callback interfaces in one object. The int mode and the untyped target decide
 * what each call does and what target is cast to. When a check finds that the vault file no longer
 * matches what was expected, it reports through BiometricKeySource.fail.
 */
package unnamed;

import app.obtavik.secure.EntryActivity;

import java.util.ArrayList;

/**
 * In accept, mode 1 reorders entries by an id list; any other mode removes one entry. In
 * unlockKey, mode 0 loads an entry; any other mode checks the biometric wrapper. parse returns the
 * prompt label held in place of the entry.
 */
public final class EntryResolver implements VaultKeySource, VaultConsumer, KeyResolver {
	public final int mode;
	public final Object target;

	public EntryResolver(Object target, int mode) {
		this.mode=mode;
		this.target =target;
	}

	@Override
	public void accept(VaultData file) throws VaultException {
		switch (mode) {
			case 1: {
				ArrayList<?> identifierOrder = (ArrayList<?>) target;
				ArrayList<CommandEntry> entries = file.entries;
				// The sizes must match first. Then every id must resolve to an entry, and no entry
				// may appear twice, so reordered holds each resolved entry exactly once.
				if (entries.size() == identifierOrder.size()) {
					ArrayList<CommandEntry> reordered = new ArrayList<>();
					for (Object id : identifierOrder) {
						CommandEntry item = file.findEntry((String) id);
						if (item == null || reordered.contains(item)) {
							BiometricKeySource.fail("Command list changed during reordering");
							return;
						}
						reordered.add(item);
					}
					// The list is replaced in place only after every id has been checked, so a
					// failure leaves the old order as it was.
					entries.clear();
					entries.addAll(reordered);
					return;
				}
				BiometricKeySource.fail("Command list changed during reordering");
				return;
			}
			default: {
				// The entry is looked up again by id, so the object removed is the one held in
				// this file, not the target instance.
				CommandEntry current = file.findEntry(((CommandEntry) target).id);
				if (current != null)
					file.entries.remove(current);
				else
					BiometricKeySource.fail("Entry no longer exists");
				return;
			}
		}
	}

	@Override
	public String describeOperation(VaultData file) {
		// Whatever the mode, target must be a String for this call.
		return (String) target;
	}

	@Override
	public Object unlockKey(VaultData file) throws VaultException {
		EntryWithKey result = null;
		switch (mode) {
			case 0: {
				EntryActivity entryActivity = (EntryActivity) target;
				String entryId = entryActivity.entryId;
				if (entryId == null) {
					// An activity with no entryId gets a result whose entry and key are both null,
					// not a failure.
					result = new EntryWithKey(null, null);
				} else {
					CommandEntry entry = file.findEntry(entryId);
					if (entry != null)
						result = new EntryWithKey(entry, VaultCrypto.decryptCommand(entry, entryActivity.vaultKey));
					else
						BiometricKeySource.fail("Entry no longer exists");
				}
				return result;
			}
			default: {
				VaultData expected = (VaultData) target;
				String biometricIv = expected.biometricIv;
				// Returns null only when both the IV and the ciphertext equal the expected values.
				// A null expected value counts as changed.
				if (biometricIv != null && biometricIv.equals(file.biometricIv)) {
					String biometricCiphertext = expected.biometricCiphertext;
					if (biometricCiphertext != null && biometricCiphertext.equals(file.biometricCiphertext))
						return null;
				}
				BiometricKeySource.fail("Biometric wrapper changed");
				return null;
			}
		}
	}
}
