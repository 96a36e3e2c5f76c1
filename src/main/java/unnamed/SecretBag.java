/*
 * Keeps decrypted command entries in a list until wipeAll runs. wipeAll zeroes each entry's
 * command buffer, drops the reference and empties the list, and the closed flag turns later calls
 * into no-ops.
 */
package unnamed;

import java.util.ArrayList;

// Holds decrypted items until they are wiped; wiping happens only once.
public final class SecretBag {
  public final ArrayList<SecretEntry> items;
  public boolean closed;

  public SecretBag() {
    items = new ArrayList<>();
  }

  public SecretBag(ArrayList<SecretEntry> items, boolean closed) {
    this.items = items;
    this.closed = closed;
  }

  public void wipeAll() {
    if (closed) {
      return;
    }
    closed = true;
    // Each buffer is zeroed before its reference is nulled, so the plaintext is cleared in place
    // rather than left for the garbage collector.
    for (SecretEntry item : items) {
      CryptoUtil.wipe(item.command);
      item.command = null;
    }
    items.clear();
  }
}
