/*
 * Value key pairing a copied byte array with an int tag, comparing both by content so it can serve
 * as a hash key.
 */
package unnamed;

import java.util.Arrays;

public final class ByteKey {
    public final byte[] bytes;
    public final int tag;

    public ByteKey(byte[] bytes, int tag) {
        this.bytes = VaultBiometrics.copyBytes(bytes);
        this.tag = tag;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof ByteKey) {
            ByteKey other = (ByteKey) object;
            return other.tag == tag && Arrays.equals(bytes, other.bytes);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        byte[] bytes = this.bytes;
        int result;
        if (bytes == null) {
            result = 0;
        } else {
            int index = bytes.length;
            // Starts from length + 1 and folds the bytes from last to first. For {1, 2}: 3 becomes
            // 3*257^2 = 769, then 769*257^1 = 197632, and only then is tag XORed in.
            result = index + 1;
            while (--index >= 0) {
                result = result * 257 ^ bytes[index];
            }
        }
        return tag ^ result;
    }
}
