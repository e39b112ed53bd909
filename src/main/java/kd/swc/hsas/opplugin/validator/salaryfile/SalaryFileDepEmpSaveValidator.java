/*
 * Validates salary files on save against the position assignment they are bound to and against
 * other salary files linked to the same assignment. validate first builds three batch lookups over
 * all entities: pay date ranges per depemp id, per-file "update pay end date" flags merged from an
 * operation variable and each entity, and relation records grouped by salary file boid. It then
 * runs four per-entity checks that read those maps. Each failing check adds a fatal message, and
 * one entity can collect several.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hsas.business.salaryfile.SalaryFileEmpPosOrgRelHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 校验薪资档案绑定的岗位信息是否有效
 */
public class SalaryFileDepEmpSaveValidator extends SWCDataBaseValidator {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileDepEmpSaveValidator.class);

    @Override
    public void validate() {
        // Runs the base validator's checks before the ones below; the early return that follows
        // only covers an empty batch.
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 获取跟当前岗位有关的薪酬档案的开始结束日期
        Map<Long, List<Map<String, Object>>> depEmpSalaryMap = getDepEmpSalaryMap(dataEntities);
        // Built once before the loop because validatePayEndDate reads each file's flag from it,
        // keyed by the salary file id as a string.
        Map<String, String> empIsEndWhenStopPayMap = this.getIsUpdatePayEndDateDataMap(dataEntities);
        // Keyed by the salary file boid, as validatePayEndDate looks it up.
        Map<Long, List<DynamicObject>> empPosOrgRelMap = getEmpPosOrgRelBySalaryFileBoId(dataEntities);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            this.validatePayRollGroupBsed(dataEntity);
            this.validateBsed(dataEntity);
            // 检验日期是否合规
            this.validateWorkRoleStartAndEndDate(dataEntity, depEmpSalaryMap);
            // 停发结束日期修改后校验符合任职业务规则
            this.validatePayEndDate(dataEntity, empPosOrgRelMap, empIsEndWhenStopPayMap);
        }
    }

    /**
     * Applies only when paystatus is "0", status is "C" (case-insensitive) and the file's flag is
     * "1". For each relation record of the file's boid, it folds the entry rows whose workrole id
     * equals the file's depemp id into the earliest pay start, earliest work role start and latest
     * pay end. It then requires the day before bsed to be on or after both starts, and bsled to be
     * on or after the latest pay end.
     */
    private void validatePayEndDate(ExtendedDataEntity dataEntity,
                                    Map<Long, List<DynamicObject>> empPosOrgRelMap,
                                    Map<String, String> empIsEndWhenStopPayMap) {
        DynamicObject data = dataEntity.getDataEntity();
        long salaryFileId = data.getLong("id");
        List<DynamicObject> depEmpRelList = empPosOrgRelMap.getOrDefault(data.getLong("boid"), Collections.emptyList());
        // Returns when no relation records exist for any entity in the batch; a file without
        // records of its own simply iterates the empty default list.
        if (CollectionUtils.isEmpty(empPosOrgRelMap)) {
            return;
        }

        String payStatus = data.getString("paystatus");
        if (!"0".equals(payStatus) || !"C".equalsIgnoreCase(data.getString("status"))) {
            return;
        }

        Date bsed = data.getDate("bsed");
        Date bsled = data.getDate("bsled");
        long depEmpId = data.getLong("depemp.id");
        // 档案生效日期的前一天
        Date dayBeforeBsed = SWCDateTimeUtils.addDay(bsed, -1L);
        // 默认为0，1表示自动更新
        String isUpdatePayEndDate = MapUtils.getString(empIsEndWhenStopPayMap, String.valueOf(salaryFileId), "0");
        // Only files flagged "1" by getIsUpdatePayEndDateDataMap get these checks; a missing key
        // defaults to "0".
        if (!"1".equals(isUpdatePayEndDate)) {
            return;
        }

        for (DynamicObject dynamicObject : depEmpRelList) {
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entry)) {
                continue;
            }
            Date payStartDate = null;
            Date startDate = null;
            Date payEndDate = null;

            for (DynamicObject row : entry) {
                long wrId = row.getLong("workrole.id");
                // Rows for other work roles are ignored, so the three dates summarise only the
                // assignment this file is bound to.
                if (depEmpId != wrId) {
                    continue;
                }

                payStartDate = getMinDate(payStartDate, row.getDate("paystartdate"));
                startDate = getMinDate(startDate, row.getDate("workrole.startdate"));
                payEndDate = getMaxDate(payEndDate, row.getDate("payenddate"));
            }

            // The start checks run only when matching rows supplied both a pay start and a work
            // role start; otherwise no start message is raised for this record.
            if (payStartDate != null && startDate != null) {
                if (SWCDateTimeUtils.dayAfter(payStartDate, dayBeforeBsed)) {
                    this.addFatalErrorMessage(dataEntity, ResManager
                            .loadKDString("无法更新：算薪结束日期应晚于或等于算薪开始日期{0}。",
                                    "SalaryFileDepEmpSaveValidator_4", "swc-hsas-opplugin", new Object[]{
                                            SWCDateTimeUtils.formatDate(payStartDate)}));
                }

                if (SWCDateTimeUtils.dayAfter(startDate, dayBeforeBsed)) {
                    this.addFatalErrorMessage(dataEntity, ResManager
                            .loadKDString("无法更新：算薪结束日期应晚于或等于任职开始日期{0}。",
                                    "SalaryFileDepEmpSaveValidator_6", "swc-hsas-opplugin", new Object[]{
                                            SWCDateTimeUtils.formatDate(startDate)}));
                }
            }

            // A null bsled means the version is open-ended, which skips this check.
            if (bsled != null && payEndDate != null && SWCDateTimeUtils.dayBefore(bsled, payEndDate)) {
                this.addFatalErrorMessage(dataEntity, ResManager
                        .loadKDString("档案版本的失效日期早于最晚算薪结束日期{0}，无法更新算薪结束日期。",
                                "SalaryFileDepEmpSaveValidator_5", "swc-hsas-opplugin", new Object[]{
                                        SWCDateTimeUtils.formatDate(payEndDate)}));
            }
        }
    }

    /**
     * Returns the earlier of two dates, treating null as absent; when dayBefore is false (same
     * day, or first later) the second is returned, e.g. (day 5, day 3) gives day 3.
     */
    private Date getMinDate(Date first, Date second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        if (SWCDateTimeUtils.dayBefore(first, second)) {
            return first;
        } else {
            return second;
        }
    }

    /**
     * Mirrors getMinDate and returns the later date, giving back the second on a same-day tie.
     */
    private Date getMaxDate(Date first, Date second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        if (SWCDateTimeUtils.dayAfter(first, second)) {
            return first;
        } else {
            return second;
        }
    }

    /**
     * Queries relation records whose salaryfile id is among the entities' boids, loading the
     * standard history select fields, and groups them by that boid; when nothing matches it
     * returns an immutable empty map.
     */
    private static Map<Long, List<DynamicObject>> getEmpPosOrgRelBySalaryFileBoId(ExtendedDataEntity[] dataEntities) {
        Set<Long> salaryFileBoIds = Arrays.stream(dataEntities).map(item -> {
            DynamicObject dataEntity = item.getDataEntity();
            return dataEntity.getLong("boid");
        }).collect(Collectors.toSet());

        SWCDataServiceHelper empPosOrgRelOrm = new SWCDataServiceHelper("hsas_empposorgrel");
        DynamicObject[] queryResult = empPosOrgRelOrm.query(
                SWCHisBaseDataHelper.getSelectProperties("hsas_empposorgrel"), new QFilter[]{
                        new QFilter("salaryfile.id", "in", salaryFileBoIds)
                });
        if (queryResult == null || queryResult.length == 0) {
            return Collections.emptyMap();
        }
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        for (DynamicObject dynamicObject : queryResult) {
            long boId = dynamicObject.getLong("salaryfile.id");
            List<DynamicObject> tempList = result.computeIfAbsent(boId, item -> new ArrayList<>(10));
            tempList.add(dynamicObject);
        }

        return result;
    }

    /**
     * Builds salary file id to "0"/"1" flags. It starts from the JSON in operation variable
     * empIsEndWhenStopPay, which is ignored with a log line if it cannot be parsed. Each entity's
     * key then becomes "1" if its isupdatepayenddate is true or the variable already held "1", and
     * "0" otherwise. For example, variable {"5":"1"} with entity 5 unchecked stays "1", while an
     * unchecked entity 6 becomes "0".
     */
    private Map<String, String> getIsUpdatePayEndDateDataMap(ExtendedDataEntity[] dataEntities) {

        // 更新结束日期标识：salaryFileId -> 0/1

        RefObject<String> refObject = new RefObject<>();
        this.getOption().tryGetVariableValue("empIsEndWhenStopPay", refObject);
        String empIsEndWhenStopPayJson = refObject.getValue();
        Map<String, String> empIsEndWhenStopPayMap = null;
        if (!SWCStringUtils.isEmpty(empIsEndWhenStopPayJson)) {
            try {
                empIsEndWhenStopPayMap = SWCJSONUtils.convertJSONObjectToMap(empIsEndWhenStopPayJson);
            } catch (Exception ex) {
                LOGGER.info("parse json error. input ={}", empIsEndWhenStopPayJson, ex);
            }
        }

        // A blank or unparsable variable leaves the map null, so a fresh map is used and only the
        // entity flags decide.
        if (empIsEndWhenStopPayMap == null) {
            empIsEndWhenStopPayMap = new HashMap<>(16);
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            long salaryFileId = dynamicObject.getLong("id");
            boolean isUpdatePayEndData = dynamicObject.getBoolean("isupdatepayenddate");
            empIsEndWhenStopPayMap.compute(String.valueOf(salaryFileId), (key, lastValue) -> {
                if (!isUpdatePayEndData && !"1".equals(lastValue)) {
                    return "0";
                } else {
                    return "1";
                }
            });
        }

        return empIsEndWhenStopPayMap;
    }

    /**
     * 获取跟当前岗位有关的薪酬档案的开始结束日期
     */
    private Map<Long, List<Map<String, Object>>> getDepEmpSalaryMap(ExtendedDataEntity[] dataEntities) {
        if (dataEntities == null || dataEntities.length == 0) {
            // A null result makes validateWorkRoleStartAndEndDate return early for every entity.
            return null;
        }

        Set<Long> depEmpIdSet = Arrays.stream(dataEntities).map(dataEntity -> {
            DynamicObject data = dataEntity.getDataEntity();
            return data.getLong("depemp.id");
        }).collect(Collectors.toSet());

        // Loads relation data for all depemp ids in the batch and groups it into per-depemp lists
        // of maps. validateWorkRoleStartAndEndDate reads the workRoleId, salaryFileId,
        // payStartDate, payEndDate and number keys from these maps.
        List<DynamicObject> empPosOrgRelByDepEmpList = SalaryFileEmpPosOrgRelHelper
                .getEmpPosOrgRelByDepEmpId(depEmpIdSet);
        return SalaryFileEmpPosOrgRelHelper.getEmpDepDateMap(empPosOrgRelByDepEmpList, depEmpIdSet);
    }

    /**
     * Rejects a bsed earlier than the payroll group's firstbsed; a missing date on either side
     * skips the check, and an equal time passes because before is strict.
     */
    private void validatePayRollGroupBsed(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        Date payrollGroupFirstBsed = data.getDate("payrollgroup.firstbsed");
        Date bsed = data.getDate("bsed");
        if (bsed == null || payrollGroupFirstBsed == null) {
            return;
        }

        if (bsed.before(payrollGroupFirstBsed)) {
            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                    "薪资档案的生效日期不允许早于薪资核算组的最早生效日期，请重新选择。",
                    "SalaryFileDepEmpSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
        }
    }

    /**
     * 生效日期必须在选择岗位的开始结束日期内
     */
    private void validateBsed(ExtendedDataEntity dataEntity) {
        // Checks bsed against the selected position's start and end dates, all cut to day
        // precision first, with the rule chosen by the file status.
        DynamicObject data = dataEntity.getDataEntity();
        Date depEmpStartDate = data.getDate("depemp.startdate");
        Date depEmpEndDate = data.getDate("depemp.enddate");
        Date bsed = data.getDate("bsed");

        if (depEmpStartDate == null || depEmpEndDate == null || bsed == null) {
            return;
        }

        // 校验时间默认为0
        bsed = SWCDateTimeUtils.getDayDate(bsed);
        depEmpStartDate = SWCDateTimeUtils.getDayDate(depEmpStartDate);
        depEmpEndDate = SWCDateTimeUtils.getDayDate(depEmpEndDate);

        String status = data.getString("status");
        // 取页面传入的最新状态
        RefObject<String> statusDatas = new RefObject<>();
        // A non-empty pageStatus option overrides the stored status, so the rule follows the state
        // reported by the page.
        this.getOption().tryGetVariableValue("pageStatus", statusDatas);
        // 如果最新数据不为空，则替换
        String optionValue = statusDatas.getValue();
        if (!SWCStringUtils.isEmpty(statusDatas.getValue())) {
            status = optionValue;
        }

        // Status "A" requires bsed inside the inclusive range from start to end date, while status
        // "C" only requires bsed on or after the start date. Any other status raises neither
        // message.
        if ("A".equals(status) && (bsed.before(depEmpStartDate) || bsed.after(depEmpEndDate))) {
            String bsedStr = HRInteDateTimeUtil.formatDate("hsas_salaryfile", "bsed", bsed);
            String empStartDateStr = HRInteDateTimeUtil.formatDate("hsas_depemp", "bsed", depEmpStartDate);
            String empEndDateStr = HRInteDateTimeUtil.formatDate("hsas_depemp", "startdate", depEmpEndDate);
            this.addFatalErrorMessage(dataEntity, ResManager
                    .loadKDString("档案生效日期 {0} 不允许超出所选中的岗位的日期范围 {1} 至 {2}，请重新选择。",
                            "SalaryFileDepEmpSaveValidator_1", "swc-hsas-opplugin",
                            new Object[]{bsedStr, empStartDateStr, empEndDateStr}));
        }
        if ("C".equals(status) && bsed.before(depEmpStartDate)) {
            String bsedStr = HRInteDateTimeUtil.formatDate("hsas_salaryfile", "bsed", bsed);
            String empStartDateStr = HRInteDateTimeUtil.formatDate("hsas_depemp", "bsed", depEmpStartDate);
            String empEndDateStr = HRInteDateTimeUtil.formatDate("hsas_depemp", "startdate", depEmpEndDate);
            this.addFatalErrorMessage(dataEntity, ResManager
                    .loadKDString("档案生效日期{0}应晚于或等于所选的岗位的开始日期{1}，请重新选择。",
                            "SalaryFileDepEmpSaveValidator_3", "swc-hsas-opplugin",
                            new Object[]{bsedStr, empStartDateStr, empEndDateStr}));
        }
    }

    /**
     * 校验档案的生效、失效日期和同一岗位其他薪酬档案的算薪开始结束日期是否有交集，有交集就报错
     *
     * @param dataEntity
     * @param depEmpSalaryMap 获取跟当前岗位有关的薪酬档案的开始结束日期
     */
    private void validateWorkRoleStartAndEndDate(ExtendedDataEntity dataEntity,
                                                 Map<Long, List<Map<String, Object>>> depEmpSalaryMap) {
        // Compares the file's span from bsed to bsled with the pay spans of other salary files on
        // the same depemp, and reports each span that overlaps.
        String operateKey = getOperateKey();
        DynamicObject data = dataEntity.getDataEntity();
        // 审核后保存且发薪状态为0时不做校验
        if ("saveafteraudit".equalsIgnoreCase(operateKey) && "0".equalsIgnoreCase(data.getString("paystatus"))) {
            return;
        }

        // 这个方法只能校验前台的数据，后台的数据不能校验；
        if (depEmpSalaryMap == null || !SalaryFileEmpPosOrgRelHelper.isValidateDepEmpDateForFronted()) {
            return;
        }

        Date bsed = data.getDate("bsed");
        if (bsed == null) {
            return;
        }
        Date endDate = data.getDate("bsled");
        if (endDate == null) {
            // An open-ended file is treated as running to the helper's maximum date, so it
            // overlaps any pay span that ends on or after bsed.
            endDate = SalaryFileEmpPosOrgRelHelper.getMaxDate();
        }

        long depEmpId = data.getLong("depemp.id");
        long salaryFileId = data.getLong("boid");
        List<Map<String, Object>> maps = depEmpSalaryMap.get(depEmpId);
        if (CollectionUtils.isEmpty(maps)) {
            return;
        }

        for (Map<String, Object> map : maps) {
            Long workRoleId = (Long) map.get("workRoleId");
            // Relations belonging to this same salary file boid are skipped, so a file is never
            // compared with its own pay spans.
            if (depEmpId == workRoleId && !Long.valueOf(salaryFileId).equals(map.get("salaryFileId"))) {
                // 存在任职开始结束时间和薪酬档案开始结束时间交集则报错
                // 结束日期为空表示截止最大的日期，为空值的都需要赋予值
                Date payStartDate = (Date) map.get("payStartDate");
                Date payEndDate = (Date) map.get("payEndDate");
                payEndDate = payEndDate == null ? SalaryFileEmpPosOrgRelHelper.getMaxDate() : payEndDate;
                if (payStartDate == null || endDate == null) {
                    continue;
                }
                // The spans are disjoint only when the file lies wholly before the pay start or
                // wholly after the pay end, so shared days count as overlap. For example, with a
                // pay span from day 10 to day 20, a file from day 1 to day 9 passes. A file from
                // day 1 to day 10 fails because day 10 is not before day 10.
                boolean condition = bsed.before(payStartDate) && endDate.before(payStartDate) || bsed.after(payEndDate)
                        && endDate.after(payEndDate);
                Object workRoleNumber = map.get("workRoleNumber");
                if (condition) {
                    continue;
                }
                String payStartDateStr = HRInteDateTimeUtil.formatDate("hsas_empposorgrel", "paystartdate", payStartDate);
                String payEndDateStr = HRInteDateTimeUtil.formatDate("hsas_empposorgrel", "payenddate", payEndDate);
                // Adds one message per overlapping record, naming the work role number, the pay
                // span and the other file's number.
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString(
                        "{0}：所选择的主要岗位在“{1}~{2}”已被关联到薪资档案 {3}，不允许日期重复，请调整后再试。",
                        "SalaryFileDepEmpSaveValidator_2", "swc-hsas-opplugin",
                        new Object[]{workRoleNumber, payStartDateStr, payEndDateStr, map.get("salaryFileNumber")}));
            }
        }
    }
}
