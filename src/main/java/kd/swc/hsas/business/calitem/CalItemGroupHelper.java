/*
 * Checks that every salary item a formula depends on is present among the entries of a calculation
 * rule or item group. It gathers the entries' salary item ids and formula ids, then loads the
 * items' unique codes and the formulas' dependency lists with one query each. Each formula's codes
 * are compared against the codes present.
 */
package kd.swc.hsas.business.calitem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬项目构成（计算规则、项目组）帮助类
 */
public final class CalItemGroupHelper {

    private CalItemGroupHelper() {
    }

    /**
     * 校验分录中计算公式所依赖的薪酬项目（公式的dependonsitem，逗号分隔的唯一编码）是否都已在分录中
     *
     * @param calObj 计算规则或项目组
     * @param entityKey 实体标识，计算规则的分录为calruleitementry，其他为entryentity
     * @param uniqueCodeList 缺少的薪酬项目唯一编码，汇总到此列表（不重复）
     * @return 公式名称 - 缺少的薪酬项目唯一编码
     */
    public static Map<String, List<String>> checkFormulaDependOnSItemIsExist(DynamicObject calObj, String entityKey,
            List<String> uniqueCodeList) {
        // The calculation rule entry collection is read only when entityKey equals hsas_calrule;
        // any other key reads entryentity.
        DynamicObjectCollection entries = calObj.getDynamicObjectCollection(
            "hsas_calrule".equals(entityKey) ? "calruleitementry" : "entryentity");
        // A LinkedHashMap keeps results in the order the entries are checked.
        Map<String, List<String>> missingMap = new LinkedHashMap<>(16);
        Set<Long> salaryItemIds = new HashSet<>(entries.size());
        Set<Long> formulaIds = new HashSet<>(entries.size());
        for (DynamicObject entry : entries) {
            // Every entry's item id is collected, including 0 for an entry without an item. Only
            // nonzero formula ids are kept.
            salaryItemIds.add(entry.getLong("salaryitem.id"));
            if (entry.getLong("formula.id") != 0L) {
                formulaIds.add(entry.getLong("formula.id"));
            }
        }
        // With no formulas there is nothing to check. The items are not queried, and
        // uniqueCodeList is left alone.
        if (formulaIds.isEmpty()) {
            return missingMap;
        }
        Set<String> itemCodes = new HashSet<>(salaryItemIds.size());
        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        for (DynamicObject salaryItem : salaryItemHelper.query("uniquecode", new QFilter("id", "in", salaryItemIds).toArray())) {
            itemCodes.add(salaryItem.getString("uniquecode"));
        }
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        Map<Long, DynamicObject> formulas = new HashMap<>(formulaIds.size());
        for (DynamicObject formula : formulaHelper.query("name,dependonsitem", new QFilter("id", "in", formulaIds).toArray())) {
            formulas.put(formula.getLong("id"), formula);
        }
        for (DynamicObject entry : entries) {
            DynamicObject formula = formulas.get(entry.getLong("formula.id"));
            // Entries whose formula has no dependency text are skipped. Results are keyed by
            // formula name, so entries sharing a formula, or formulas sharing a name, end up under
            // one key holding the last list stored.
            if (formula == null || SWCStringUtils.isEmpty(formula.getString("dependonsitem"))) {
                continue;
            }
            List<String> missing = new ArrayList<>(10);
            for (String code : formula.getString("dependonsitem").split(",")) {
                String uniqueCode = code.trim();
                // Example: dependonsitem "A, B,A,,C" with only A among the entries gives [B, C].
                // Blanks are dropped, codes are trimmed and repeats are skipped.
                if (!uniqueCode.isEmpty() && !itemCodes.contains(uniqueCode) && !missing.contains(uniqueCode)) {
                    missing.add(uniqueCode);
                    // uniqueCodeList gathers the missing codes across all formulas without
                    // repeats, in first-found order. It must be a modifiable list.
                    if (!uniqueCodeList.contains(uniqueCode)) {
                        uniqueCodeList.add(uniqueCode);
                    }
                }
            }
            if (!missing.isEmpty()) {
                missingMap.put(formula.getString("name"), missing);
            }
        }
        return missingMap;
    }
}
