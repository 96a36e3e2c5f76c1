package unnamed;

import java.util.ArrayList;

// Holds decrypted items until they are wiped; wiping happens only once.
public final class SecretBag {
  public final ArrayList<UnlockResult> items;
  public boolean closed;

  public SecretBag() {
    items = new ArrayList<>();
  }

  /**
   * The list is held as given, not copied.
   */
  public SecretBag(ArrayList<UnlockResult> items, boolean closed) {
    this.items = items;
    this.closed = closed;
  }

  /**
   * Safe to call repeatedly; only the first call wipes and clears.
   */
  public void wipeAll() {
    if (closed) {
      return;
    }
    closed = true;
    for (UnlockResult item : items) {
      CryptoUtil.wipe(item.secret);
      item.secret = null;
    }
    items.clear();
  }
}
