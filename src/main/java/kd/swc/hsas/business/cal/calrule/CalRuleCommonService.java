/*
 * Supports import checks for calculation rules by comparing imported values with what is already
 * stored. A factory returns an instance only when the operation carries the importtype variable,
 * and it loads the stored rules for all imported ids in one query. The instance then answers, per
 * entity, whether any field in a given set differs. Callers must treat a null factory result as a
 * normal, non-import save.
 */
package kd.swc.hsas.business.cal.calrule;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 计算规则公共服务：导入时与库中已有计算规则的比对
 */
public class CalRuleCommonService {

    /**
     * 库中已有的计算规则，按id
     */
    private final Map<Long, DynamicObject> storedCalRules;

    private CalRuleCommonService(Map<Long, DynamicObject> storedCalRules) {
        this.storedCalRules = storedCalRules;
    }

    /**
     * 导入时（操作参数含importtype）创建服务，并一次查出所导入计算规则在库中的数据；非导入时返回null
     */
    public static CalRuleCommonService createInstanceForImport(OperateOption option, ExtendedDataEntity[] dataEntities) {
        // A missing option or a missing importtype variable means a normal save, so no instance is
        // created and no query runs.
        if (option == null || !option.containsVariable("importtype")) {
            return null;
        }
        Map<Long, DynamicObject> stored = new HashMap<>(dataEntities.length);
        Set<Long> ids = new java.util.HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long id = dataEntity.getDataEntity().getLong("id");
            // Id 0 marks a row not yet saved. Such rows are left out of the query and later count
            // as new.
            if (id != 0L) {
                ids.add(id);
            }
        }
        if (!ids.isEmpty()) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
            // Stored rules are kept by id for the lookups in checkFexFieldChangedWhenImport.
            for (DynamicObject calRule : helper.query("number,areatype,country", new QFilter("id", "in", ids).toArray())) {
                stored.put(calRule.getLong("id"), calRule);
            }
        }
        return new CalRuleCommonService(stored);
    }

    /**
     * 导入更新已有计算规则时，给定字段的值是否与库中不同；新增的计算规则不比对
     */
    public boolean checkFexFieldChangedWhenImport(ExtendedDataEntity dataEntity, Set<String> fields) {
        DynamicObject calRule = dataEntity.getDataEntity();
        DynamicObject stored = storedCalRules.get(calRule.getLong("id"));
        // A rule with no stored copy is new, so no field can count as changed.
        if (stored == null) {
            return false;
        }
        for (String field : fields) {
            Object value = plain(calRule.get(field));
            Object storedValue = plain(stored.get(field));
            // Stops at the first differing field. Both sides go through plain first, so an empty
            // string matches null and a zero id matches an unset reference.
            if (!Objects.equals(value, storedValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reduces a value to a comparable form. A referenced object becomes its primary key, any
     * number becomes a long with 0 treated as null, and an empty string becomes null. Example:
     * Integer 5 and Long 5 both give 5L, and a reference with key 0 gives null, the same as an
     * unset field.
     */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            long number = ((Number) value).longValue();
            return number == 0L ? null : number;
        }
        return "".equals(value) ? null : value;
    }
}
