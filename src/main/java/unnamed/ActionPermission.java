/*
 * A java.security.Permission for a single action id, which is both the permission name and the
 * only starting member of a set of ids. Equality, hashing, the actions string and implication are
 * all computed from that set.
 */
package unnamed;

import java.security.Permission;
import java.util.HashSet;

public final class ActionPermission extends Permission {
   
    /**
     * Holds the action ids; equals, hashCode, getActions and implies all read it instead of the
     * name.
     */
    public final HashSet actions;

    public ActionPermission(String actionId) {
        super(actionId);
        HashSet<String> set = new HashSet<>();
        this.actions = set;
        set.add(actionId);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ActionPermission)) {
            return false;
        }
        return this.actions.equals(((ActionPermission) other).actions);
    }

    @Override
    public final String getActions() {
        return this.actions.toString();
    }

    @Override
    public final int hashCode() {
        return this.actions.hashCode();
    }

    @Override
    public final boolean implies(Permission permission) {
        if (!(permission instanceof ActionPermission)) {
            return false;
        }
        ActionPermission actionPermission = (ActionPermission) permission;
        // Implied when the names match or when this set holds every id of the other; for example,
        // {run} implies another permission whose set is {run}.
        return getName().equals(actionPermission.getName()) || this.actions.containsAll(actionPermission.actions);
    }
}
