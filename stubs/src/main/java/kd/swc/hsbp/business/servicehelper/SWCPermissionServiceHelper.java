// Stand-in for the platform layer: permission allows all unless the case's denied list names the entity or an org
// (by id); the orgs are the "bos_org" rows of the store.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Case;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public final class SWCPermissionServiceHelper {

    private SWCPermissionServiceHelper() {
    }

    /** All orgs when nothing is denied; else the store's orgs that are not denied, none when the entity is denied. */
    public static HasPermOrgResult getPermOrgs(String appType, String appId, String entityNum, String permItemId) {
        boolean anyOrgDenied = Case.DENIED.stream().anyMatch(key -> key.matches("\\d+"));
        if (!Case.DENIED.contains(entityNum) && !anyOrgDenied) {
            return new HasPermOrgResult(true, null);
        }
        List<Long> orgs = new ArrayList<>();
        if (!Case.DENIED.contains(entityNum)) {
            for (DynamicObject org : Store.query("bos_org")) {
                if (!Case.DENIED.contains(String.valueOf(org.getLong("id")))) {
                    orgs.add(org.getLong("id"));
                }
            }
        }
        return new HasPermOrgResult(false, orgs);
    }

    /** Null (no limit on employee groups) unless the entity is denied, then none. */
    public static Set<Long> getEmpgrpSetByPermItem(Long userId, String appId, String entityNum, String permItemId) {
        return Case.DENIED.contains(entityNum) ? new HashSet<>() : null;
    }

    /** The data rules of the entity: none to apply, or null (no data at all) when the entity is denied. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNum, String permItemId) {
        return Case.DENIED.contains(entityNum) ? null : new ArrayList<>();
    }
}
