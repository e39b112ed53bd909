/*
 * Checks the rows of an employee's position-organization relation before they are saved. Each
 * relation row ties a work role to a pay start/end range, and the relation belongs to one salary
 * file. The validate method runs three passes in a fixed order: 1) it fills missing end dates and
 * rejects rows for the same role whose ranges intersect within one relation; 2) it checks each
 * row's dates against the role and the salary file, and against relations of other salary files
 * for the same role; 3) it checks that every main role recorded on the salary file is covered by
 * main-role rows. Every failure is added as a fatal message on the offending data entity rather
 * than thrown.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hsas.business.salaryfile.SalaryFileEmpPosOrgRelHelper;
import kd.swc.hsas.common.dto.DateTimeRangeEntity;
import kd.swc.hsas.common.dto.MultiDateTimeRangeEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 雇员岗位组织信息的暂存/提交
 */
public class EmpPosOrgRelSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {

        //获取所有的数据实体
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Nothing is submitted, so no query is made and no message can be raised.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        //将所有的岗位id保存起来
        Set<Long> depEmpIds = new HashSet<>(dataEntities.length);
        //薪资档案ID
        Set<Long> salaryFileIds = new HashSet<>(dataEntities.length);
        //每个表单的数据校验
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            //遍历每个实体数据
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            //将为空的赋值为最大日期
            processEntryEntity(dataEntity);
            // 记录当前的薪资档案id
            salaryFileIds.add(dataEntity.getLong("salaryfile.id"));

            // The salary file id was already recorded above, so a relation with no rows still
            // takes part in the main-role coverage check at the end.
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            //岗位工作时间Map
            Map<Long, Map<String, Object>> workRoleDateRange = new HashMap<>(dynamicObjectCollection.size());
            //校验同一岗位在算薪分录中是否存在重叠日期
            for (DynamicObject entry : dynamicObjectCollection) {
                // Rows without a chosen role are left out of the role id set, so no existing
                // relations are fetched for them.
                long workRoleId = entry.getLong("workrole.id");
                if (workRoleId == 0) {
                    continue;
                }
                depEmpIds.add(workRoleId);
                // The per-role bucket is created before the date check below, so a role whose rows
                // all lack dates still has a bucket, with an empty range list.
                Map<String, Object> workRoleData = workRoleDateRange.computeIfAbsent(workRoleId, key -> new HashMap<>(16));
                //存储岗位的名称和编码
                workRoleData.putIfAbsent("workRoleName", entry.getString("workrole.showname"));
                workRoleData.putIfAbsent("workRoleNumber", entry.getString("workrole.number"));
                MultiDateTimeRangeEntity dateTimeRange = (MultiDateTimeRangeEntity) workRoleData.computeIfAbsent("dateTimeRange", key -> new MultiDateTimeRangeEntity());

                Date payStartDate = entry.getDate("paystartdate");
                Date payEndDate = entry.getDate("payenddate");
                // Rows missing a start date are left out of the overlap test, because the end date
                // has already been filled by processEntryEntity.
                if (payStartDate == null || payEndDate == null) {
                    continue;
                }
                // Ranges collect per role across all rows of this one relation, so two rows for
                // the same role with shared days are flagged by validateWorkRoleDateRange.
                dateTimeRange.add(payStartDate, payEndDate);
            }
            //各个岗位校验：1.同一岗位在算薪分录中是否存在重叠日期
            validateWorkRoleDateRange(extendedDataEntity, workRoleDateRange);
        }
        //根据当前页面的所有岗位去雇员岗位组织关系中获取数据
        List<DynamicObject> empPosOrgRelByDepEmps = SalaryFileEmpPosOrgRelHelper.getEmpPosOrgRelByDepEmpId(depEmpIds);

        //将查询到的雇员组织岗位关系按照岗位id进行分组
        Map<Long, List<Map<String, Object>>> workRoleDateMap =
                SalaryFileEmpPosOrgRelHelper.getEmpDepDateMap(empPosOrgRelByDepEmps, depEmpIds);

        //校验2：将校验的日期代到雇员岗位组织关系中判断是否重复并提示报错
        validateSave(dataEntities, workRoleDateMap);

        //校验3：获取当前所属薪资档案的主要岗位算薪日期和停用算薪日期
        Map<Long, Map<Long, Map<String, Object>>> salaryDepEmpDateRange = getSalaryDepEmpDateRange(salaryFileIds);

        // If the query finds no valid salary file versions, there are no main roles to check
        // coverage against.
        if (CollectionUtils.isEmpty(salaryDepEmpDateRange)) {
            return;
        }
        validatePayEndData(dataEntities, salaryDepEmpDateRange);

    }

    /**
     * Adds at most one message per role per relation, however many of that role's ranges
     * intersect; the message is filled with the role number.
     */
    private void validateWorkRoleDateRange(ExtendedDataEntity dataEntity, Map<Long, Map<String, Object>> workRoleDateRange) {
        if (CollectionUtils.isEmpty(workRoleDateRange)) {
            return;
        }
        workRoleDateRange.forEach((workRoleId, workRoleData) -> {
            //岗位名称
            String workRoleName = (String) workRoleData.get("workRoleName");
            //岗位编码
            String workRoleNumber = (String) workRoleData.get("workRoleNumber");
            MultiDateTimeRangeEntity dateTimeRange = (MultiDateTimeRangeEntity) workRoleData.get("dateTimeRange");
            // The bucket always holds a range object, because it is created together with the
            // bucket in validate.
            if (dateTimeRange.isIntersect()) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}：岗位在关联组织团队信息中存在多行且算薪开始结束日期重复，不允许保存，请调整后再试。", "EmpPosOrgRelSaveValidator_7", "swc-hsas-opplugin", workRoleNumber));
            }
        });
    }

    /**
     * Writes the maximum date into each row that has no end date. This changes the entity being
     * saved, so an open end is stored as the maximum date. All later checks in this validator see
     * a concrete end date.
     */
    private void processEntryEntity(DynamicObject dataEntity) {
        //编辑时将为空的赋值为最大日期
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        for (DynamicObject dynamicObject : entryEntity) {
            Date payEndDate = dynamicObject.getDate("payenddate");
            if (payEndDate == null) {
                dynamicObject.set("payenddate", SalaryFileEmpPosOrgRelHelper.getMaxDate());
            }
        }
    }

    /**
     * For each relation, builds main-role ranges per role from its own rows. It then compares them
     * with the main-role history of the same salary file, keyed by role id.
     */
    private void validatePayEndData(ExtendedDataEntity[] dataEntities, Map<Long, Map<Long, Map<String, Object>>> salaryDateRangeMap) {
        if (dataEntities == null || dataEntities.length == 0 || CollectionUtils.isEmpty(salaryDateRangeMap)) {
            return;
        }
        //校验薪资档案中主要岗位的正常算薪日期是否被分录覆盖
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            long salaryFileId = data.getLong("salaryfile.id");
            DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("entryentity");
            Map<Long, String> idNumberMap = new HashMap<>(16);
            Map<Long, MultiDateTimeRangeEntity> tempDateTimeRange = new HashMap<>(16);
            for (DynamicObject entry : dynamicObjectCollection) {
                // Rows not marked as the main role do not count towards coverage, even if their
                // role matches a salary file main role.
                boolean isMainWorkRole = entry.getBoolean("ismainworkrole");
                if(!isMainWorkRole){
                    //仅校验主要岗位
                    continue;
                }
                long workRoleId = entry.getLong("workrole.id");
                String workRoleNumber = entry.getString("workrole.number");
                idNumberMap.putIfAbsent(workRoleId, workRoleNumber);
                MultiDateTimeRangeEntity dateTimeRange = tempDateTimeRange.computeIfAbsent(workRoleId, item -> new MultiDateTimeRangeEntity());
                dateTimeRange.add(new DateTimeRangeEntity(entry.getDate("paystartdate"), entry.getDate("payenddate")));
            }

            // The outer map is keyed by the salary file boid. The relation's salaryfile.id is used
            // as that key here, matching the boid filter used in the query.
            Map<Long, Map<String, Object>> dateTimeRangeMap = salaryDateRangeMap.get(salaryFileId);
            if (CollectionUtils.isEmpty(dateTimeRangeMap)) {
                continue;
            }
            // A return inside this lambda only moves on to the next role.
            dateTimeRangeMap.forEach((workRoleId, depEmpDataMap) -> {
                if (CollectionUtils.isEmpty(depEmpDataMap)) {
                    return;
                }
                String workRoleNumber = (String)depEmpDataMap.get("workRoleNumber");
                MultiDateTimeRangeEntity dateTimeRangeEntity = (MultiDateTimeRangeEntity) depEmpDataMap.get("dateTimeRange");
                MultiDateTimeRangeEntity stopPayDateTimeRangeEntity = (MultiDateTimeRangeEntity) depEmpDataMap.get("stopPayDateTimeRange");
                MultiDateTimeRangeEntity subDateTimeRange = tempDateTimeRange.get(workRoleId);
                // Both the separator and the word between start and end are localized. Ranges are
                // sorted before joining so the listed periods appear in order.
                String separator = ResManager.loadKDString("”、“", "EmpPosOrgRelSaveValidator_10", "swc-hsas-opplugin");
                String zhi = ResManager.loadKDString("至", "EmpPosOrgRelSaveValidator_8", "swc-hsas-opplugin");
                //分录中没有该主要岗位
                if (subDateTimeRange == null) {
                    // The role exists on the file but has no ranges with pay status "1", so the
                    // message asks only for the role to be added.
                    if (CollectionUtils.isEmpty(dateTimeRangeEntity.getRangeEntities())) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}：岗位为薪资档案基础信息的主要岗位，需要添加到关联组织团队信息。", "EmpPosOrgRelSaveValidator_11", "swc-hsas-opplugin", workRoleNumber));
                        return;
                    }
                    //没有对比到算薪的提示
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}：主要岗位在“{1}”为正常算薪，需要添加到关联组织团队信息中。", "EmpPosOrgRelSaveValidator_9", "swc-hsas-opplugin", workRoleNumber,
                            dateTimeRangeEntity.getRangeEntities().stream().sorted(DateTimeRangeEntity::compareTo).map(item -> SWCDateTimeUtils.formatDate(item.getStartDate()) + zhi +
                                    SWCDateTimeUtils.formatDate(item.getEndDate())).collect(Collectors.joining(separator))));
                    return;
                }
                //仅比较正常算薪的日期
                MultiDateTimeRangeEntity mergeAdjacent = subDateTimeRange.mergeAdjacent();
                // The relation's main-role ranges for this role are merged with mergeAdjacent
                // first; the file's status-"1" ranges must then be covered by the result. Ranges
                // with other statuses are never compared.
                boolean covered = mergeAdjacent.isCovered(dateTimeRangeEntity);

                if (!covered) {
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}：主要岗位在“{1}”为正常算薪，不允许算薪结束，请修改算薪开始/结束日期后再试。", "EmpPosOrgRelSaveValidator_6", "swc-hsas-opplugin",workRoleNumber,
                            dateTimeRangeEntity.getRangeEntities().stream().sorted(DateTimeRangeEntity::compareTo).map(item -> SWCDateTimeUtils.formatDate(item.getStartDate()) + zhi + SWCDateTimeUtils.formatDate(item.getEndDate())).collect(Collectors.joining(separator))));
                    return;
                }
            });
        }
    }

    /**
     * 形成薪资档案和工作岗位的唯一key
     */
    private String getKey(long salaryFileId, long workRoleId) {
        return salaryFileId + "#" + workRoleId;
    }

    /**
     * 根据当前薪资档案id获取所有的主要岗位及其算薪日期
     * @param salaryFileIds 薪资档案id
     * @return <"薪资档案id",<"岗位id","岗位名称、编码及正常算薪和停用算薪的日期范围">>
     */
    private Map<Long, Map<Long, Map<String, Object>>> getSalaryDepEmpDateRange(Set<Long> salaryFileIds) {
        // Reads salary file versions whose boid is one of the edited files and whose data status
        // is in the valid set.
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter salaryFileFilter = new QFilter("boid", "in",  salaryFileIds);
        QFilter dataStatusFilter = new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        DynamicObject[] querySalaryFiles = swcDataServiceHelper.query("id,number,depemp,bsed,bsled,boid,paystatus", new QFilter[]{salaryFileFilter, dataStatusFilter});
        if (querySalaryFiles == null || querySalaryFiles.length == 0) {
            return Collections.emptyMap();
        }


        //<"薪资档案id",<"岗位id","该岗位下的所有薪资档案的开始结束日期">>
        Map<Long, Map<Long, Map<String, Object>>> result = new HashMap<>(16);
        // Keys combine boid, bsed and bsled. Example: two returned versions of file 5 that both
        // have the same bsed and bsled add one range only, from the first version seen.
        Set<String> conflictDate = new HashSet<>(16);
        for (DynamicObject querySalaryFile : querySalaryFiles) {
            long depEmpId = querySalaryFile.getLong("depemp.id");
            long salaryFileBoId = querySalaryFile.getLong("boid");
            // Versions without a position or boid cannot be placed in the map, so they are
            // skipped.
            if (depEmpId == 0 || salaryFileBoId == 0) {
                continue;
            }
            Date bsed = querySalaryFile.getDate("bsed");
            Date bsled = querySalaryFile.getDate("bsled");
            //相同bsed和bsled的只校验一次
            String uniqueKey = salaryFileBoId + "-" + bsed.getTime() + "-" + bsled.getTime();
            if (!conflictDate.add(uniqueKey)){
                continue;
            }
            Map<Long, Map<String, Object>> dateTimeRange = result.computeIfAbsent(salaryFileBoId, item -> new HashMap<>(16));
            Map<String, Object> depEmpDataMap = dateTimeRange.computeIfAbsent(depEmpId, item -> new HashMap<>(16));
            depEmpDataMap.putIfAbsent("workRoleName", querySalaryFile.getString("depemp.showname"));
            depEmpDataMap.putIfAbsent("workRoleNumber", querySalaryFile.getString("depemp.number"));
            //当前算薪状态为正常时记入正常算薪日期,否则记入停用算薪日期
            String payStatus = querySalaryFile.getString("paystatus");
            // Status "1" feeds the range checked for coverage; every other status goes to the
            // stop-pay range.
            if ("1".equals(payStatus)) {
                MultiDateTimeRangeEntity dateTimeRangeEntity = (MultiDateTimeRangeEntity) depEmpDataMap.computeIfAbsent("dateTimeRange", item -> new MultiDateTimeRangeEntity());
                dateTimeRangeEntity.add(bsed, bsled);
            } else {
                MultiDateTimeRangeEntity dateTimeRangeEntity = (MultiDateTimeRangeEntity) depEmpDataMap.computeIfAbsent("stopPayDateTimeRange", item -> new MultiDateTimeRangeEntity());
                dateTimeRangeEntity.add(bsed, bsled);
            }
            //日期范围初始化
            depEmpDataMap.computeIfAbsent("dateTimeRange", item -> new MultiDateTimeRangeEntity());
            depEmpDataMap.computeIfAbsent("stopPayDateTimeRange", item -> new MultiDateTimeRangeEntity());
        }
        return result;
    }

    /**
     * 校验日期是否有重复，以及是否符合规范
     * @param dataEntities 数据实体
     * @param empPosOrgRelByDepEmps 按岗位id分组的雇员岗位组织关系
     */
    private void validateSave(ExtendedDataEntity[] dataEntities,
                              Map<Long, List<Map<String, Object>>> empPosOrgRelByDepEmps) {
        //操作参数isValidate为false时跳过日期规范校验
        OperateOption option = this.getOption();
        // tryGetVariableValue fills the reference. When the option is absent the value stays null,
        // so isValidate is true.
        RefObject<String> ref = new RefObject();
        option.tryGetVariableValue("isValidate", ref);
        // Only the exact string "false" turns off validateDate; the overlap check below runs
        // either way.
        Boolean isValidate = !("false".equals(ref.getValue()));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                if(isValidate){
                    //校验算薪开始结束日期与岗位开始日期、薪资档案最早生效日期的关系
                    validateDate(dataEntity,dynamicObject);
                }
                //校验是否存在重复日期
                validateOverlapDate(dataEntity, dynamicObject,empPosOrgRelByDepEmps.get(dynamicObject.getLong("workrole.id")));
            }
        }
    }

    /**
     * Compares one row with the role's relations from other salary files and adds a message for
     * each one it overlaps.
     */
    private void validateOverlapDate(ExtendedDataEntity dataEntity, DynamicObject object,List<Map<String, Object>> maps) {
        if(CollectionUtils.isEmpty(maps)){
            return;
        }
        // A helper switch governs this cross-file overlap check; when it is off, no comparison is
        // made.
        if(!SalaryFileEmpPosOrgRelHelper.isValidateDepEmpDateForFronted()){
            //未开启岗位日期重叠校验时不校验
            return;
        }
        DynamicObject data = dataEntity.getDataEntity();
        String salaryFileNumber = data.getString("salaryfile.number");
        Long salaryfileId = data.getLong("salaryfile.id");
        long workRoleId = object.getLong("workrole.id");
        String workRoleNumber = object.getString("workrole.number");
        Date newPayStartDate = object.getDate("paystartdate");
        Date newPayEndDate = object.getDate("payenddate");
        //判断与待校验日期的存在重复的数据
        for (Map<String, Object> dataMap : maps) {
            Long otherSalaryFileId = (Long) dataMap.get("salaryFileId");
            // Relations of the same salary file are excluded, including the copies of the rows
            // being edited, so only other files can conflict.
            if (salaryfileId.equals(otherSalaryFileId)) {
                // 自己的岗位不进行日期比较
                continue;
            }
            Date payStartDate = (Date) dataMap.get("payStartDate");
            Date payEndDate = (Date) dataMap.get("payEndDate");
            String otherSalaryFileNumber = (String) dataMap.get("salaryFileNumber");
            //最大有效时间也算比较
            payEndDate = payEndDate == null ? SalaryFileEmpPosOrgRelHelper.getMaxDate() : payEndDate;
            if(newPayStartDate == null || newPayEndDate == null || payStartDate == null){
                continue;
            }
            //不重复的条件：自己的开始结束算薪日期在其他数据的结束开始日期的前部或者后部
            boolean condition = (newPayStartDate.before(payStartDate) && newPayEndDate.before(payStartDate)) || (newPayStartDate.after(payEndDate) && newPayEndDate.after(payEndDate));
            if(!condition){
                //与已关联的日期重复
                String payStartDateStr = HRInteDateTimeUtil.formatDate("hsas_empposorgrel", "paystartdate", payStartDate);
                String payEndDateStr = HRInteDateTimeUtil.formatDate("hsas_empposorgrel", "payenddate", payEndDate);
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}：所选择的岗位在“{1}~{2}”已被关联到薪资档案 {3}，不允许日期重复，请调整后再试。",
                        "EmpPosOrgRelSaveValidator_5", "swc-hsas-opplugin", workRoleNumber, payStartDateStr, payEndDateStr, otherSalaryFileNumber));
            }

        }
    }

    /**
     * All dates pass through getDateDay before comparison; an open pay end is replaced by the
     * maximum date. The three checks are independent, so one row can raise several messages.
     */
    private void validateDate(ExtendedDataEntity dataEntity, DynamicObject entry) {
        DynamicObject empPosOrgRel = dataEntity.getDataEntity();
        Date payStartDate = entry.getDate("paystartdate");
        payStartDate = payStartDate!=null?SalaryFileEmpPosOrgRelHelper.getDateDay(payStartDate):null;
        Date payEndDate = entry.getDate("payenddate");
        payEndDate = payEndDate==null?SalaryFileEmpPosOrgRelHelper.getMaxDate():SalaryFileEmpPosOrgRelHelper.getDateDay(payEndDate);
        Date startDate = entry.getDate("workrole.startdate");
        startDate = startDate!=null?SalaryFileEmpPosOrgRelHelper.getDateDay(startDate):null;
        Date endDate = entry.getDate("workrole.enddate");
        endDate = endDate!=null?SalaryFileEmpPosOrgRelHelper.getDateDay(endDate):null;
        Date firstbsed = empPosOrgRel.getDate("salaryfile.firstbsed");
        firstbsed = firstbsed!=null?SalaryFileEmpPosOrgRelHelper.getDateDay(firstbsed):null;
        String workRoleNumber = entry.getString("workrole.number");
        // Equal start and end dates are accepted, because only a start strictly after the end
        // fails.
        if(payStartDate!=null &&payEndDate!=null && payStartDate.after(payEndDate)){
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}：算薪结束日期应晚于或等于算薪开始日期，请重新选择。", "EmpPosOrgRelSaveValidator_0", "swc-hsas-opplugin",workRoleNumber));
        }
        // The pay end may not come before the role's own start date. A missing role start skips
        // the check.
        if(payEndDate!=null && startDate!=null && payEndDate.before(startDate)){
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}：算薪结束日期应晚于或等于开始日期，请重新选择。", "EmpPosOrgRelSaveValidator_3", "swc-hsas-opplugin",workRoleNumber));
        }

        // The pay start may not come before the salary file's first effective date, read from the
        // relation header and the same for every row.
        if(payStartDate!=null && firstbsed!=null && payStartDate.before(firstbsed)){
            addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}：算薪开始日期应晚于或等于薪资档案的最早生效日期，请重新选择。", "EmpPosOrgRelSaveValidator_4", "swc-hsas-opplugin",workRoleNumber));
        }

    }
}
