/*
 * Looks up item parameters for migration templates and selects preset items by write mode. The two
 * lookup overloads build a filter either from ids or from one field's values. They share a query
 * that adds an optional caller filter and fetches id, number, name and data type, and they pack
 * each row into the same four-key map. They differ only in the result key, and empty input returns
 * an empty map without querying.
 */
package kd.swc.hsas.business.migrationtpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 迁移模板帮助类
 */
public final class MigrationTemplateHelper {

    private MigrationTemplateHelper() {
    }

    /**
     * 按id查项目参数
     *
     * @return "项目类别-id" - 项目参数（id、number、name、dataTypeId）
     */
    public static Map<String, Map<String, Object>> getItemParamMap(List<Long> ids, String itemType, String entityName,
            QFilter filter) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        if (ids.isEmpty()) {
            return result;
        }
        for (DynamicObject item : queryItems(new QFilter("id", "in", ids), entityName, filter)) {
            // The key joins the type and the id, so type SL and id 1001 give SL-1001, keeping ids
            // of different item types apart when maps are combined.
            result.put(itemType + '-' + item.getLong("id"), toParam(item));
        }
        return result;
    }

    /**
     * 按字段值（如编码）查项目参数，组织id不为空时只查该组织的项目
     *
     * @return 字段值 - 项目参数（id、number、name、dataTypeId）
     */
    public static Map<String, Map<String, Object>> getItemParamMap(String field, List<String> values, String itemType,
            String entityName, QFilter filter, Long orgId) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        if (values.isEmpty()) {
            return result;
        }
        QFilter valueFilter = new QFilter(field, "in", values);
        // A null org leaves the org condition out, so matching items from every org are returned.
        if (orgId != null) {
            valueFilter.and("org.id", "=", orgId);
        }
        for (DynamicObject item : queryItems(valueFilter, entityName, filter)) {
            // Keyed by the field's stored value; two rows with the same value, possible across
            // orgs when no org is given, keep only the later one.
            result.put(item.getString(field), toParam(item));
        }
        return result;
    }

    /**
     * 写入任务类型对应的预置项目：0为写入已有核算任务，其他为新建核算任务
     */
    public static List<PresetItemEnum> getPresetItemEnumList(String writeTaskType) {
        List<PresetItemEnum> list = new ArrayList<>(12);
        // Type 0 selects only enum members whose names begin with TASK_; any other value,
        // including null, selects the rest, so the two lists never overlap and together cover all
        // members.
        boolean toTask = "0".equals(writeTaskType);
        for (PresetItemEnum item : PresetItemEnum.values()) {
            if (item.name().startsWith("TASK_") == toTask) {
                list.add(item);
            }
        }
        return list;
    }

    private static DynamicObject[] queryItems(QFilter valueFilter, String entityName, QFilter filter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        // Copied into a growable list, because Arrays.asList is fixed-size and the optional filter
        // may be appended.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(valueFilter));
        if (filter != null) {
            filters.add(filter);
        }
        return helper.query("id,number,name,datatype.id", filters.toArray(new QFilter[0]));
    }

    private static Map<String, Object> toParam(DynamicObject item) {
        Map<String, Object> param = new HashMap<>(4);
        param.put("id", item.getLong("id"));
        param.put("number", item.getString("number"));
        param.put("name", item.getString("name"));
        param.put("dataTypeId", item.getLong("datatype.id"));
        return param;
    }
}
