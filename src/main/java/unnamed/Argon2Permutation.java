package unnamed;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;

public final class Argon2Permutation {
    public final WideBlock firstBlock;
    public final WideBlock secondBlock;
    public final WideBlock thirdBlock;
    public final WideBlock fourthBlock;

    /**
     * blocks must be a BlockPool. Four blocks are taken in order, but permute changes only
     * secondBlock.
     */
    public Argon2Permutation(Source blocks) {
        BlockPool pool = (BlockPool) blocks;
        firstBlock = pool.acquire();
        secondBlock = pool.acquire();
        thirdBlock = pool.acquire();
        fourthBlock = pool.acquire();
    }

    public final void permute() {
        // Round over each group of 16 consecutive words, then over each column pair.
        for (int i = 0; i < 8; ++i) {
            int offset = 16 * i;
            Argon2BytesGenerator.roundFunction(secondBlock, offset, offset + 1, offset + 2, offset + 3, offset + 4, offset + 5, offset + 6, offset + 7, offset + 8, offset + 9, offset + 10, offset + 11, offset + 12, offset + 13, offset + 14, offset + 15);
        }
        // For j = 1 the words are 2, 3, 18, 19 and so on up to 114, 115. The eight passes cover
        // words 0 to 127 exactly once.
        for (int j = 0; j < 8; ++j) {
            int offset2 = 2 * j;
            Argon2BytesGenerator.roundFunction(secondBlock, offset2, offset2 + 1, offset2 + 16, offset2 + 17, offset2 + 32, offset2 + 33, offset2 + 48, offset2 + 49, offset2 + 64, offset2 + 65, offset2 + 80, offset2 + 81, offset2 + 96, offset2 + 97, offset2 + 112, offset2 + 113);
        }
    }
}
