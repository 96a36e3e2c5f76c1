/*
 * Receives either a vault key with its digest or notice of cancellation.
 */
package unnamed;

public interface KeyOperationCallback {
    void storeKeys(byte[] vaultKey, byte[] vaultDigest);

    void onCancelled();
}
