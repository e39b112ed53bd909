/*
 * Checks payroll task references before save and works out an attendance period. FIELD_ENTITY
 * tells checkFieldsBeforeSaveDataAndGetErrMap which entity to load each field from, and that
 * method stops at the first field that fails. getFieldErrMsgWhenSaveMap gives messages keyed by
 * "<field>.id", plus partmodify for the rule version date check in verifyCalRuleV. getAttDateRange
 * walks the period type's periods to pick one relative to the salary period.
 */
package kd.swc.hsas.business.payrolltask.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算任务服务
 */
public class PayRollTaskService {

    /**
     * 任务字段 - 其基础资料实体
     */
    private static final Map<String, String> FIELD_ENTITY = new HashMap<>(8);

    static {
        FIELD_ENTITY.put("payrollgroup", "hsas_payrollgrp");
        // The group and its version are both loaded from hsas_payrollgrp; the version's boid is
        // then compared with the selected group.
        FIELD_ENTITY.put("payrollgroupv", "hsas_payrollgrp");
        FIELD_ENTITY.put("payrollscene", "hsas_payrollscene");
        FIELD_ENTITY.put("calrule", "hsas_calrule");
        FIELD_ENTITY.put("periodtype", "hsbs_periodtype");
        FIELD_ENTITY.put("callistrule", "hsas_callistrule");
    }

    public static PayRollTaskService createInstance() {
        return new PayRollTaskService();
    }

    /**
     * 保存时各字段校验不通过的提示，按字段标识（如payrollgroup.id），partmodify为核算规则版本的提示
     *
     * @param isList 列表上批量保存时为true，提示带上“核算任务”
     */
    public static Map<String, String> getFieldErrMsgWhenSaveMap(boolean isList) {
        // The prefix goes in front of every message, including partmodify; with isList false it is
        // empty.
        String prefix = isList ? ResManager.loadKDString("核算任务：", "PayRollTaskService_7", "swc-hsas-business") : "";
        Map<String, String> msgMap = new HashMap<>(8);
        msgMap.put("payrollgroup.id", prefix + ResManager.loadKDString("“薪资核算组”不存在或已禁用，请重新选择。", "PayRollTaskService_0", "swc-hsas-business"));
        msgMap.put("payrollgroupv.id", prefix + ResManager.loadKDString("“薪资核算组版本”不存在或不属于所选薪资核算组，请重新选择。", "PayRollTaskService_1", "swc-hsas-business"));
        msgMap.put("payrollscene.id", prefix + ResManager.loadKDString("“薪资核算场景”不存在、已禁用或不在所选薪资核算组版本中，请重新选择。", "PayRollTaskService_2", "swc-hsas-business"));
        msgMap.put("calrule.id", prefix + ResManager.loadKDString("“计算规则”不存在或已禁用，请重新选择。", "PayRollTaskService_3", "swc-hsas-business"));
        msgMap.put("periodtype.id", prefix + ResManager.loadKDString("“期间类型”不存在或已禁用，请重新选择。", "PayRollTaskService_4", "swc-hsas-business"));
        msgMap.put("callistrule.id", prefix + ResManager.loadKDString("“核算名单规则”不存在或已禁用，请重新选择。", "PayRollTaskService_5", "swc-hsas-business"));
        msgMap.put("partmodify", prefix + ResManager.loadKDString("计算规则在核算任务的结束日期无有效版本，请修改后保存。", "PayRollTaskService_6", "swc-hsas-business"));
        return msgMap;
    }

    /**
     * 核算规则版本在给定日期是否无效（不存在，或生效日期晚于该日期，或失效日期早于该日期）
     */
    public boolean verifyCalRuleV(DynamicObject task, Date date) {
        long calRuleVId = task.getLong("calrulev.id");
        // An unset version id (0) skips the query and counts as invalid.
        DynamicObject calRuleV = calRuleVId == 0L ? null : new SWCDataServiceHelper("hsas_calrule").queryOne("bsed,bsled", calRuleVId);
        // A null date also counts as invalid, so the method returns true without reading the
        // range.
        if (calRuleV == null || date == null) {
            return true;
        }
        Date bsed = calRuleV.getDate("bsed");
        Date bsled = calRuleV.getDate("bsled");
        // Returns true (invalid) when bsed is missing or after the date, or when bsled is set and
        // before it; a null bsled means no end. Example: with bsed on day 10 and bsled on day 20,
        // day 15 gives false and days 5 and 25 give true. Days 10 and 20 give false, because after
        // and before are strict.
        return bsed == null || bsed.after(date) || (bsled != null && bsled.before(date));
    }

    /**
     * 按顺序校验任务各字段：所选基础资料须存在且未禁用，版本须属于所选核算组，场景须在所选版本中；
     * 第一个不通过的字段放入SaveErrorField，其字段名放入isSaveErrorMark，未填写的字段不校验
     */
    public Map<String, String> checkFieldsBeforeSaveDataAndGetErrMap(DynamicObject task, List<String> orderFieldList) {
        Map<String, String> errMap = new HashMap<>(2);
        for (String fieldKey : orderFieldList) {
            // fieldKey must have the form field.id, since the text before the first dot picks the
            // entity; without a dot, substring throws. The order of orderFieldList decides which
            // failure is reported.
            long id = task.getLong(fieldKey);
            if (id == 0L) {
                continue;
            }
            String field = fieldKey.substring(0, fieldKey.indexOf('.'));
            // queryOne(id) loads the whole record, so enable and boid can be read below.
            DynamicObject baseData = new SWCDataServiceHelper(FIELD_ENTITY.get(field)).queryOne(id);
            // A missing record or enable "0" fails; any other enable value passes.
            boolean valid = baseData != null && !"0".equals(baseData.getString("enable"));
            if (valid && "payrollgroupv".equals(field)) {
                // A version passes only if its boid equals the selected payrollgroup.id.
                valid = baseData.getLong("boid") == task.getLong("payrollgroup.id");
            } else if (valid && "payrollscene".equals(field) && task.getLong("payrollgroupv.id") != 0L) {
                DynamicObject groupV = new SWCDataServiceHelper("hsas_payrollgrp").queryOne(task.getLong("payrollgroupv.id"));
                valid = groupV != null && groupV.getDynamicObjectCollection("payrollsceneentry").stream()
                    .anyMatch(entry -> entry.getLong("payrollscene.id") == id);
            }
            if (!valid) {
                // Both keys are written only for the first failing field, and then the method
                // returns; an empty map means every filled field passed.
                errMap.put("SaveErrorField", fieldKey);
                errMap.put("isSaveErrorMark", field);
                return errMap;
            }
        }
        return errMap;
    }

    /**
     * 考勤期间：在期间类型的期间（hsbs_calperiod，按开始日期排序）中，找到包含薪资期间开始日期的期间，
     * 再按场景版本的考勤期间设置（attperiod：0本期，1上个期间，2上上个期间）往前取；取不到时返回null
     */
    public DynamicObject getAttDateRange(DynamicObject payrollSceneV, DynamicObject period, DynamicObject periodType) {
        if (period == null || periodType == null) {
            return null;
        }
        // The period's hsbs_calperiod record is reloaded for its start date; if it is not found,
        // the start date on the passed object is used.
        DynamicObject salaryPeriod = new SWCDataServiceHelper("hsbs_calperiod").queryOne(period.getPkValue());
        Date startDate = salaryPeriod == null ? period.getDate("startdate") : salaryPeriod.getDate("startdate");
        if (startDate == null) {
            return null;
        }
        // The query result is copied into an ArrayList so it can be sorted in place by start date.
        List<DynamicObject> periods = new ArrayList<>(List.of(new SWCDataServiceHelper("hsbs_calperiod")
            .query("startdate,enddate", new QFilter("periodtype", "=", periodType.getPkValue()).toArray())));
        periods.sort(Comparator.comparing(obj -> obj.getDate("startdate")));
        // attperiod is the number of periods to step back from the period that contains the start
        // date.
        int offset = payrollSceneV.getInt("attperiod");
        for (int i = 0; i < periods.size(); i++) {
            DynamicObject attPeriod = periods.get(i);
            // Both bounds are inclusive, and the first containing period in start order wins.
            if (!attPeriod.getDate("startdate").after(startDate) && !attPeriod.getDate("enddate").before(startDate)) {
                // Example: attperiod 2 with the match at index 1 gives -1, so null; with the match
                // at index 3 it returns the period at index 1.
                return i - offset >= 0 ? periods.get(i - offset) : null;
            }
        }
        // Reached when no period of the type contains the start date.
        return null;
    }
}
