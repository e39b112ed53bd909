/*
 * Checks attendance business summary rows on save and submit, and logs the batch size and the time
 * each step takes. A row fails when its employee, business item, start and end dates equal those
 * of a stored summary record or of an earlier row in the batch. The batch's distinct ids and dates
 * drive a single lookup of stored records. Each row is then compared with that lookup by a
 * composite key and with the keys already accepted in this call. An import also demands that each
 * row's item is among those returned for the summary item type; a row whose item fails never
 * reaches the duplicate check.
 */
package kd.swc.hsas.opplugin.validator.attbizdata;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.attbizdata.AttBizDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 考勤业务数据汇总校验器
 */
public class AttBizDataSummaryValidator extends SWCDataBaseValidator {

    private static final Log log = LogFactory.getLog(AttBizDataSummaryValidator.class);

    private static final Pattern NUMBER_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * Item-type argument for the business item query made during import.
     */
    private static final String ATTITEMTYPE_SUMMARY = "1";


    @Override
    public void validate() {
        // Start time for the whole validate call, including operations that skip all checks.
        long currentTime = System.currentTimeMillis();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The batch size is logged before any branching, so it is recorded for every operation.
        log.info("AttBizDataValidator batch size is:{}", dataEntities.length);
        switch (operateKey){
            case "save":
            case "submit":
                // 保存和提交时，对数据进行校验
                long startTime = System.currentTimeMillis();
                saveValidator(dataEntities);
                log.info("AttBizDataValidator saveValidator total use time:{}", (System.currentTimeMillis() - startTime));
                break;
            default:
                break;
        }
        // Logged for every operation; for keys other than save and submit it measures only the
        // logging itself.
        log.info("AttBizDataValidator total use time:{}", (System.currentTimeMillis() - currentTime));
    }

    /**
     * 保存时，校验是否存在数据重复
     */
    private void saveValidator(ExtendedDataEntity[] dataEntities) {
        // Repeats collapse here, so the stored-record query gets each distinct employee, item and
        // date once. Rows are matched exactly afterwards by the full key, not by these separate
        // sets.
        Set<Long> depEmpIdSet = new HashSet<>(dataEntities.length);
        Set<Long> attBizItemIdSet = new HashSet<>(dataEntities.length);
        Set<Date> attStartDateSet = new HashSet<>(dataEntities.length);
        Set<Date> attEndDateSet = new HashSet<>(dataEntities.length);
        for(ExtendedDataEntity dataEntity: dataEntities){
            DynamicObject data = dataEntity.getDataEntity();
            depEmpIdSet.add(data.getLong("depemp.id"));
            attBizItemIdSet.add(data.getLong("attbizitem.id"));
            attStartDateSet.add(data.getDate("attstartdate"));
            attEndDateSet.add(data.getDate("attenddate"));
        }
        // 导入时额外校验考勤业务项目，非导入时仅在非列表操作下校验重复
        Map<String, String> variables = this.getOption().getVariables();
        // An import always runs its own checks. Otherwise the duplicate check needs isListOp to
        // exist and differ from "true"; a missing variable skips it.
        if(variables.containsKey("importtype")){
            importValidator(depEmpIdSet, attBizItemIdSet, attStartDateSet, attEndDateSet);
        }else if(this.getOption().containsVariable("isListOp")
                && !Boolean.TRUE.toString().equals(this.getOption().getVariables().get("isListOp"))){
            // 非列表操作，校验是否已存在相同记录
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_attbizdatasummary");
            // The map's keys are built the same way as getAttBizDataKey, and each value is shown
            // to the user as the identification number of the stored record.
            Map<String, String> existAttBizDataInfoMap = AttBizDataServiceHelper.getExistAttBizDataInfo(helper,
                    depEmpIdSet, attBizItemIdSet, attStartDateSet, attEndDateSet);
            // Holds keys accepted so far in this call, so equal rows later in the batch are
            // caught.
            Set<String> currentAttBizDataInfoSet = new HashSet<>(dataEntities.length);
            for(ExtendedDataEntity dataEntity: dataEntities){
                // 同时校验本批数据中的重复
                checkOverlap(dataEntity, existAttBizDataInfoMap, currentAttBizDataInfoSet);
            }
        }
    }

    /**
     * Reads the validator's dataEntities. Rows are checked in array order, which decides which of
     * two equal rows is rejected.
     */
    private void importValidator(Set<Long> depEmpIdSet, Set<Long> attBizItemIdSet,
                                 Set<Date> attStartDateSet, Set<Date> attEndDateSet) {
        DynamicObjectCollection attBizItemColl = AttBizDataServiceHelper.queryAttBizItem(attBizItemIdSet, ATTITEMTYPE_SUMMARY);
        // A row's item is valid only if its id appears in this set of ids returned by the query.
        Set<Long> queryResultAttBizItemIdSet = attBizItemColl.stream().map(obj -> obj.getLong("id"))
                .collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_attbizdatasummary");
        Map<String, String> existAttBizDataInfoMap = AttBizDataServiceHelper.getExistAttBizDataInfo(helper,
                depEmpIdSet, attBizItemIdSet, attStartDateSet, attEndDateSet);
        Set<String> currentAttBizDataInfoSet = new HashSet<>(dataEntities.length);
        for(ExtendedDataEntity dataEntity: dataEntities){
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject attBizItem = data.getDynamicObject("attbizitem");
            // Rows failing the item check are not added to the key set, so they cannot make a
            // valid later row look duplicated.
            if(checkAttBizItem(dataEntity, attBizItem, queryResultAttBizItemIdSet)){
                checkOverlap(dataEntity, existAttBizDataInfoMap, currentAttBizDataInfoSet);
            }
        }
    }

    /**
     * 检查考勤业务项目是否有效
     */
    private boolean checkAttBizItem(ExtendedDataEntity dataEntity, DynamicObject attBizItem, Set<Long> queryResultAttBizItemIdSet) {
        // A row without an item has no id, so it gets the required-item message below.
        Long bizItemId = attBizItem == null ? null : attBizItem.getLong("id");
        // A null id is never in the set, so a row without an item fails.
        if(!queryResultAttBizItemIdSet.contains(bizItemId)){
            String errorMsg = ResManager.loadKDString("必填项“考勤业务项目.编码”不存在或者不符合字段筛选条件,请调整。",
                    "AttBizDataValidator_13", "swc-hsas-opplugin");
            // The fatal message marks the row as failed; the false result stops its duplicate
            // check.
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 检查数据是否重复,单个数据的校验
     */
    private boolean checkOverlap(ExtendedDataEntity dataEntity, Map<String, String> existAttBizDataInfoMap,
                                 Set<String> currentAttBizDataInfoSet) {
        // Builds the row's composite key and tests stored records first, then the batch. Example:
        // for keys K1, K2, K1 with none stored, the first K1 and K2 are added, and the third row
        // is rejected as a duplicate within the source file.
        DynamicObject data = dataEntity.getDataEntity();
        String attBizDataKey = AttBizDataServiceHelper.getAttBizDataKey(data.getDate("attstartdate"),
                data.getDate("attenddate"), data.getLong("depemp.id"), data.getLong("attbizitem.id"));
        boolean checkResult = true;
        if(existAttBizDataInfoMap.containsKey(attBizDataKey)){
            String identifynumber = data.getString("identifynumber");
            // With a non-empty identification number the row passes despite a stored match, and it
            // is not added to the batch set.
            if(SWCStringUtils.isEmpty(identifynumber)){
                String errorMsg = ResManager.loadKDString("已存在相同考勤数据，请删除/废弃后再新增，业务数据识别号：{0}。",
                        "AttBizDataValidator_20", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, existAttBizDataInfoMap.get(attBizDataKey));
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                checkResult = false;
            }
        }else if(currentAttBizDataInfoSet.contains(attBizDataKey)){
            String errorMsg = ResManager.loadKDString("源文件中存在数据重复，请检查。",
                    "AttBizDataValidator_21", "swc-hsas-opplugin");
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            checkResult = false;
        }else{
            // Recorded only after passing both tests, so every later equal row is reported against
            // this first one.
            currentAttBizDataInfoSet.add(attBizDataKey);
        }
        return checkResult;
    }
}
