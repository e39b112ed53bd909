// Stand-in for the platform layer: data permission; all is allowed unless the case denies the entity or orgs.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Case;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public final class SWCPermissionServiceHelper {

    private SWCPermissionServiceHelper() {
    }

    /** All orgs, or when the case denies the entity none, or when it denies orgs the orgs of the store but those. */
    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber) {
        if (Case.DENIED.contains(entityNumber)) {
            return new HasPermOrgResult(false, new ArrayList<>());
        }
        if (Case.DENIED.isEmpty()) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : Store.query("bos_org")) {
            if (!Case.DENIED.contains(String.valueOf(org.getPkValue()))) {
                orgs.add(org.getLong("id"));
            }
        }
        return new HasPermOrgResult(false, orgs);
    }

    /** The person groups allowed, or null when none is held back: an entity denied allows none. */
    public static Set<Long> getEmpgrpSetByPermItem(long userId, String appId, String entityNumber, String permItemId) {
        return Case.DENIED.contains(entityNumber) ? new HashSet<>() : null;
    }

    /** The data rules of the user on the entity, as filters: none here. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        return new ArrayList<>();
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
