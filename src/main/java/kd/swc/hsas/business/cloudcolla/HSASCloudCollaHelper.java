/*
 * Decides, for each collaborative activity referenced by activity-group entries, whether any of
 * its trigger collaborations requires field mapping. It gathers the trigger ids of every activity
 * in one pass. It then asks the trigger entity, in a single query, which of those ids have the
 * mapping flag set. Each activity is marked true if its id set meets that result. The class keeps
 * no state and is reached through getInstance.
 */
package kd.swc.hsas.business.cloudcolla;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 云协同帮助类
 */
public final class HSASCloudCollaHelper {

    private static final HSASCloudCollaHelper INSTANCE = new HSASCloudCollaHelper();

    private HSASCloudCollaHelper() {
    }

    public static HSASCloudCollaHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 薪酬活动组各分录的协作操作（薪酬活动）是否有必填字段映射的触发协作
     *
     * @param entryentities 薪酬活动组分录，payrollact为协作操作，其entryentity.triggercolla为触发协作
     * @return 协作操作id - 是否为必填项字段映射
     */
    public Map<String, Boolean> getPayRollActGrpIsMustFieldMap(DynamicObjectCollection entryentities) {
        // Maps the activity id, as a string, to its non-zero trigger ids; entries naming the same
        // activity share one set, so their triggers merge.
        Map<String, Set<Long>> actTriggers = new HashMap<>(16);
        Set<Long> triggerIds = new HashSet<>(16);
        for (DynamicObject entry : entryentities) {
            DynamicObject payRollAct = entry.getDynamicObject("payrollact");
            if (payRollAct == null) {
                continue;
            }
            Set<Long> ids = actTriggers.computeIfAbsent(payRollAct.getString("id"), key -> new HashSet<>(16));
            for (DynamicObject trigger : payRollAct.getDynamicObjectCollection("entryentity")) {
                // Rows whose trigger id reads as zero are left out, so they can never count as a
                // mapping trigger.
                if (trigger.getLong("triggercolla.id") != 0L) {
                    ids.add(trigger.getLong("triggercolla.id"));
                }
            }
            triggerIds.addAll(ids);
        }
        Set<Long> mustIds = new HashSet<>(16);
        // Skipping the query when no triggers were found avoids an empty in filter; every activity
        // then maps to false.
        if (!triggerIds.isEmpty()) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_triggercolla");
            QFilter filter = new QFilter("id", "in", triggerIds).and("ismustfieldmapping", "=", "1");
            for (DynamicObject trigger : helper.query("id", filter.toArray())) {
                mustIds.add(trigger.getLong("id"));
            }
        }
        Map<String, Boolean> result = new HashMap<>(actTriggers.size());
        // Example: activity A with triggers {1,2} and activity B with {3}, where only 2 has the
        // flag set, give A true and B false; an activity with no triggers is false.
        actTriggers.forEach((actId, ids) -> result.put(actId, ids.stream().anyMatch(mustIds::contains)));
        return result;
    }
}
