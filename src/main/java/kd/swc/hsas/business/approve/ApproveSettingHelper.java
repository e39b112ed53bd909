package kd.swc.hsas.business.approve;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 审批单模板设置
 */
public class ApproveSettingHelper {

    private ApproveSettingHelper() {
    }

    /**
     * 组装模板数据：the field keys of the template's display entries ("entryentity"), in their order, are joined
     * into "fieldkeys", which the approval bill shows as its columns.
     */
    public static void assembleData(DynamicObject approveBillTpl) {
        // Sorting a copy leaves the template's own entry collection in its stored order.
        List<DynamicObject> entries = new ArrayList<>(approveBillTpl.getDynamicObjectCollection("entryentity"));
        // Column order follows seq, not collection order. Entries with equal seq keep their stored
        // order.
        entries.sort(Comparator.comparingInt(entry -> entry.getInt("seq")));
        List<String> fieldKeys = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            fieldKeys.add(entry.getString("fieldkey"));
        }
        approveBillTpl.set("fieldkeys", String.join(",", fieldKeys));
    }
}
