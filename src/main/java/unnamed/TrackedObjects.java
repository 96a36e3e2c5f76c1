/*
 * Holds a mutable timestamp, an enabled flag that starts true, and a set that compares members by
 * identity rather than equals.
 */
package unnamed;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class TrackedObjects {
    public long timestamp;
    public final Set<Object> trackedObjects = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    public boolean enabled = true;
}
