// Stand-in for the platform layer: data permission; all is allowed unless the case denies the entity or orgs (by id).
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

    private static boolean denied(Object entityOrOrg) {
        return entityOrOrg != null && Case.DENIED.contains(String.valueOf(entityOrOrg));
    }

    private static List<Long> deniedOrgs() {
        List<Long> orgs = new ArrayList<>();
        for (String denied : Case.DENIED) {
            if (denied.matches("\\d+")) {
                orgs.add(Long.parseLong(denied));
            }
        }
        return orgs;
    }

    /** The filter of the base data the org may use: none when the entity or the org is denied, else all. */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        if (denied(entityNumber) || denied(orgId)) {
            return new QFilter("id", "in", new ArrayList<Long>());
        }
        return new QFilter("id", "is not null", null);
    }

    /** The ids among those given of the base data in the store that the org may use. */
    public static Set<Long> queryBaseDataUseOrgSet(String entityNumber, Long orgId, Set<Long> ids) {
        Set<Long> usable = new HashSet<>();
        if (denied(entityNumber) || denied(orgId)) {
            return usable;
        }
        for (DynamicObject obj : Store.query(entityNumber, new QFilter("id", "in", ids))) {
            usable.add(obj.getLong("id"));
        }
        return usable;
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

    /** The user's data rules on the entity: null when the entity is denied, else denied orgs and admin orgs left out. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        if (denied(entityNumber)) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        List<Long> orgs = deniedOrgs();
        if (!orgs.isEmpty()) {
            filters.add(new QFilter("org.id", "not in", orgs));
            filters.add(new QFilter("adminorg.id", "not in", orgs));
        }
        return filters;
    }
}
