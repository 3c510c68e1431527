/*
 * Holds a list of permission strings and answers membership queries against it.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonPermissionList extends SonSuccess {
    private List<String> permissions;

    public List<String> getPermissions() {
        return permissions;
    }

    /**
     * Returns false when no list was set. Otherwise it requires an exact equals match, so
     * hasPermission("READ") is false for a list holding "read".
     */
    public boolean hasPermission(String permission) {
        if (permissions != null) {
            return permissions.contains(permission);
        }
        return false;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

}
