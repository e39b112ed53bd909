/*
 * Collects, for each payroll group, the salary items marked as payout items in its calculation
 * rules. It goes from the group's scene entries to each scene's calculation rule. It then loads
 * every rule record whose id or boid is one of those rules and reads the item entries of each.
 * Groups that are not found are absent from the result, and a group with no marked item maps to an
 * empty set.
 */
package kd.swc.hsas.business.paysalarysetting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资发放设置帮助类
 */
public final class PaySalarySettingHelper {

    private PaySalarySettingHelper() {
    }

    /**
     * 薪资核算组下可发放的实发项目：核算组的薪资核算场景所用计算规则，其所有版本中标记为“实发”的薪酬项目
     *
     * @param payRollGroupIds 薪资核算组id
     * @return key：薪资核算组id，value：实发薪酬项目id
     */
    public static Map<Long, Set<Long>> getPayRollGroupAndItemMap(Set<Long> payRollGroupIds) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        SWCDataServiceHelper payrollGroupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        SWCDataServiceHelper sceneHelper = new SWCDataServiceHelper("hsas_payrollscene");
        SWCDataServiceHelper calRuleHelper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject[] payrollGroups = payrollGroupHelper.query("id,payrollsceneentry.payrollscene",
            new QFilter[] {new QFilter("id", "in", payRollGroupIds)});
        for (DynamicObject payrollGroup : payrollGroups) {
            Set<Long> sceneIds = new HashSet<>(16);
            for (DynamicObject sceneEntry : payrollGroup.getDynamicObjectCollection("payrollsceneentry")) {
                sceneIds.add(sceneEntry.getLong("payrollscene.id"));
            }
            Set<Long> calRuleIds = new HashSet<>(16);
            // One scene query and one rule query run for each group, so the number of queries
            // grows with the number of groups.
            for (DynamicObject scene : sceneHelper.query("id,calrule", new QFilter[] {new QFilter("id", "in", sceneIds)})) {
                calRuleIds.add(scene.getLong("calrule.id"));
            }
            // Matching on boid as well brings in the other version records of each rule, so an
            // item marked in any version counts.
            QFilter calRuleFilter = new QFilter("id", "in", calRuleIds).or(new QFilter("boid", "in", calRuleIds));
            Set<Long> itemIds = new HashSet<>(16);
            for (DynamicObject calRule : calRuleHelper.query("id,calruleitementry", new QFilter[] {calRuleFilter})) {
                for (DynamicObject entry : calRule.getDynamicObjectCollection("calruleitementry")) {
                    if (entry.getBoolean("ispayoutitem")) {
                        // The set removes items marked in more than one version or rule.
                        itemIds.add(entry.getLong("salaryitem.id"));
                    }
                }
            }
            result.put(payrollGroup.getLong("id"), itemIds);
        }
        return result;
    }
}
