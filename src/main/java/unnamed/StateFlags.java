/*
 * Two mutable flags grouped as a plain holder with no behaviour.
 */
package unnamed;

public final class StateFlags {
    public boolean enabled;
    public boolean changed;
}
