// Stand-in for the host platform: function permission; allowed unless the case denies the entity or the org.
package kd.bos.servicehelper.permission;

import kd.bos.host.Case;

public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /** 1 when the user holds the permission item on the entity in the org, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        // Ignores userId and permItemId, unlike the host.
        return Case.DENIED.contains(entityNum) || Case.DENIED.contains(String.valueOf(orgId)) ? 0 : 1;
    }
}
