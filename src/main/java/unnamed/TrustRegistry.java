/*
 * Holds one static, mutable HashSet shared by all code in the process.
 */
package unnamed;

import java.util.HashSet;

public abstract class TrustRegistry {
    /**
     * Declared raw, so the compiler checks no element type on additions.
     */
    public static final HashSet registry = new HashSet<>();
}
