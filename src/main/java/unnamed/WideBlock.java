/*
 * Holds a block of 128 longs, which is 1024 bytes, and combines two blocks by XOR, one word at a
 * time.
 */
package unnamed;

public final class WideBlock {
    public final long[] words = new long[128];

    public static void xor(WideBlock output, WideBlock left, WideBlock right) {
        long[] outputWords = output.words;
        long[] leftWords = left.words;
        long[] rightWords = right.words;
        // Each index is read before it is written, so output may be the same object as left or
        // right.
        for (int index = 0; index < 128; index++) {
            outputWords[index] = leftWords[index] ^ rightWords[index];
        }
    }
}
