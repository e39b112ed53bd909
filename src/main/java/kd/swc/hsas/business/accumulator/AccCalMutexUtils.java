package kd.swc.hsas.business.accumulator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算互斥：one hsas_calmutex row per person index holds the person for one type of operation (optype, "1" the
 * payroll calculation, "3" the maintenance of accumulation results) until that operation releases it.
 */
public final class AccCalMutexUtils {

    private static final String ENTITY = "hsas_calmutex";

    private static final String CAL_OP_TYPE = "1";

    private AccCalMutexUtils() {
    }

    /**
     * 检查人员是否正在进行薪资核算：each person index held by the payroll calculation gets an error in errorDataMap.
     */
    public static synchronized void checkPersonHrIsCalingAndAddMutexData(Map<Long, Map<String, Long>> personIndexMap,
            Map<Long, String> errorDataMap) {
        // An empty map would give an empty "in" filter, so return before any query.
        if (personIndexMap.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("personindexid", "in", personIndexMap.keySet());
        // Only holds by the payroll calculation count here. A person held by another operation
        // type passes this check.
        filter.and("optype", "=", CAL_OP_TYPE);
        for (DynamicObject mutex : helper().query("personindexid", new QFilter[] {filter})) {
            // A person index with several calculation rows gets the same message once, because put
            // replaces it.
            errorDataMap.put(mutex.getLong("personindexid"), ResManager.loadKDString(
                "人员正在进行薪资核算，请稍后再试。", "AccCalMutexUtils_0", "swc-hsas-business"));
        }
    }

    /**
     * 添加薪资互斥数据：holds each person index not in errorDataMap for the operation type; one already held by
     * another operation gets an error in errorDataMap instead.
     */
    public static synchronized void addSalaryCalMutexData(Map<Long, Map<String, Long>> personIndexMap,
            Map<Long, String> errorDataMap, String opType) {
        SWCDataServiceHelper helper = helper();
        List<DynamicObject> mutexList = new ArrayList<>(personIndexMap.size());
        for (Map.Entry<Long, Map<String, Long>> entry : personIndexMap.entrySet()) {
            Long personIndexId = entry.getKey();
            // Persons already rejected by an earlier check are neither tested nor held.
            if (errorDataMap.containsKey(personIndexId)) {
                continue;
            }
            // Any existing row blocks, whatever its optype, even one of the same operation type.
            // The class lock keeps this test and the save below from interleaving with other calls
            // in this JVM.
            if (helper.isExists(new QFilter[] {new QFilter("personindexid", "=", personIndexId)})) {
                errorDataMap.put(personIndexId, ResManager.loadKDString(
                    "人员数据正在被其他操作处理，请稍后再试。", "AccCalMutexUtils_1", "swc-hsas-business"));
                continue;
            }
            DynamicObject mutex = helper.generateEmptyDynamicObject();
            mutex.set("personindexid", personIndexId);
            mutex.set("employee", entry.getValue().get("employee"));
            mutex.set("salaryfile", entry.getValue().get("salaryfile"));
            mutex.set("optype", opType);
            mutexList.add(mutex);
        }
        // All new holds are saved in one call. Nothing is saved when every person was rejected or
        // already held.
        if (!mutexList.isEmpty()) {
            helper.save(mutexList);
        }
    }

    /**
     * 释放薪资互斥数据 that the operation type holds for the person indexes.
     */
    public static synchronized void releaseSalaryCalMutexData(Set<Long> personIndexIdSet, String opType) {
        QFilter filter = new QFilter("personindexid", "in", personIndexIdSet);
        // Only rows of the given operation type are deleted, so a hold taken by another operation
        // stays.
        filter.and("optype", "=", opType);
        helper().deleteByFilter(new QFilter[] {filter});
    }

    private static SWCDataServiceHelper helper() {
        return new SWCDataServiceHelper(ENTITY);
    }
}
