/*
 * Permission whose name is also its first action. Equality, hash and getActions all come from the
 * action set alone, so two permissions with the same actions are equal even if their names differ.
 */
package app.security;

import java.security.Permission;
import java.util.HashSet;

public final class ActionPermission extends Permission {
    /**
     * Starts with one entry, the name, and is public, so other code can add more actions.
     */
    public final HashSet actions = new HashSet<>();

    public ActionPermission(String str) {
        super(str);
        this.actions.add(str);
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof ActionPermission)) {
            return false;
        }
        ActionPermission actionPermission = (ActionPermission) obj;
        if (!this.actions.equals(actionPermission.actions)) {
            return false;
        }
        return true;
    }

    public final String getActions() {
        return this.actions.toString();
    }

    public final int hashCode() {
        return this.actions.hashCode();
    }

    /**
     * True when the names match, or when this set holds every action of the other; any other
     * Permission type is never implied.
     */
    public final boolean implies(Permission permission) {
        if (!(permission instanceof ActionPermission)) {
            return false;
        }
        ActionPermission actionPermission = (ActionPermission) permission;
        if (getName().equals(actionPermission.getName())) {
            return true;
        }
        return this.actions.containsAll(actionPermission.actions);
    }
}
