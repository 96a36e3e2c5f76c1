package unnamed;

/**
 * A pool of Argon2 working blocks; TextParser serves it in its pool mode.
 */
public interface Source {
    /** Takes a zeroed block, from the pool when one is free. */
    WideBlock acquire();

    /** Zeroes the block and keeps it for reuse while the pool has room. */
    void release(WideBlock block);
}
