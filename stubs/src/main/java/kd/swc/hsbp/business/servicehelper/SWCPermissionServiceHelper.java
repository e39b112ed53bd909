// Stand-in for the platform layer: data permission; all is allowed unless the case denies the entity or orgs.
package kd.swc.hsbp.business.servicehelper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.host.Case;
import kd.bos.host.Store;

public final class SWCPermissionServiceHelper {

    private SWCPermissionServiceHelper() {
    }

    /**
     * The admin orgs (bos_adminorg in the store) the user may use for the permission item on the entity; null when
     * every org is allowed, none when the entity is denied.
     */
    public static Set<Long> getAdminOrgSetByPermItem(long userId, String appId, String entityNumber, String permItemId,
            String propKey) {
        if (Case.DENIED.contains(entityNumber)) {
            return Set.of();
        }
        Set<Long> orgIds = Store.query("bos_adminorg").stream().map(org -> org.getLong("id")).collect(Collectors.toSet());
        if (orgIds.stream().noneMatch(id -> Case.DENIED.contains(String.valueOf(id)))) {
            return null;
        }
        return orgIds.stream().filter(id -> !Case.DENIED.contains(String.valueOf(id))).collect(Collectors.toSet());
    }
}
