/*
 * Validates attendance business detail rows on save and submit. It rejects a row when its
 * employee, business item, start date and end date match a stored record or an earlier row of the
 * same batch. saveValidator collects the batch's distinct ids and dates so that one query can
 * fetch the matching stored records. An import also requires each row's item to be among those an
 * item query returns, and only checks a row for duplicates once its item passes. One key set is
 * shared across the batch, so the order of the rows decides which of two equal rows is reported.
 */
package kd.swc.hsas.opplugin.validator.attbizdata;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.swc.hsas.business.attbizdata.AttBizDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 考勤业务数据明细校验器
 */
public class AttBizDataDetailValidator extends SWCDataBaseValidator {

    /**
     * Item-type argument passed to the business item query during import.
     */
    private static final String ATTITEMTYPE_DETAIL = "0";


    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Operations other than save and submit pass without any check.
        switch (operateKey){
            case "save":
            case "submit":
                // 保存和提交时，对数据进行校验
                saveValidator(dataEntities);
                break;
            default:
                break;
        }
    }

    private void saveValidator(ExtendedDataEntity[] dataEntities) {
        // The sets are sized to the batch and drop repeats, so the query receives each distinct
        // value once. The exact pairing of the values is restored later through the composite key
        // built in checkOverlap.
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
        // Outside an import, duplicates are checked only when isListOp is present and not "true";
        // if isListOp is missing, no check runs.
        if(variables.containsKey("importtype")){
            importValidator(depEmpIdSet, attBizItemIdSet, attStartDateSet, attEndDateSet);
        }else if(this.getOption().containsVariable("isListOp")
                && !Boolean.TRUE.toString().equals(this.getOption().getVariables().get("isListOp"))){
            // 非列表操作，校验是否已存在相同记录
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_attbizdatadetail");
            // The map is looked up by the key from getAttBizDataKey, and its value appears in the
            // error message as the stored record's identification number.
            Map<String, String> existAttBizDataInfoMap = AttBizDataServiceHelper.getExistAttBizDataInfo(helper,
                    depEmpIdSet, attBizItemIdSet, attStartDateSet, attEndDateSet);
            // Shared by all rows, so a key accepted for an earlier row makes a later equal row
            // fail.
            Set<String> currentAttBizDataInfoSet = new HashSet<>(dataEntities.length);
            for(ExtendedDataEntity dataEntity: dataEntities){
                // 同时校验本批数据中的重复
                checkOverlap(dataEntity, existAttBizDataInfoMap, currentAttBizDataInfoSet);
            }
        }
    }


    private void importValidator(Set<Long> depEmpIdSet, Set<Long> attBizItemIdSet,
                                 Set<Date> attStartDateSet, Set<Date> attEndDateSet) {
        DynamicObjectCollection attBizItemColl = AttBizDataServiceHelper.queryAttBizItem(attBizItemIdSet, ATTITEMTYPE_DETAIL);
        Set<Long> queryResultAttBizItemIdSet = attBizItemColl.stream().map(obj -> obj.getLong("id"))
                .collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_attbizdatadetail");
        Map<String, String> existAttBizDataInfoMap = AttBizDataServiceHelper.getExistAttBizDataInfo(helper,
                depEmpIdSet, attBizItemIdSet, attStartDateSet, attEndDateSet);
        Set<String> currentAttBizDataInfoSet = new HashSet<>(dataEntities.length);
        for(ExtendedDataEntity dataEntity: dataEntities){
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject attBizItem = data.getDynamicObject("attbizitem");
            // The item check comes first, so a rejected row never adds a key that could flag a
            // later valid row as a duplicate.
            if(checkAttBizItem(dataEntity, attBizItem, queryResultAttBizItemIdSet)){
                checkOverlap(dataEntity, existAttBizDataInfoMap, currentAttBizDataInfoSet);
            }
        }
    }

    /**
     * 检查考勤业务项目是否有效
     */
    private boolean checkAttBizItem(ExtendedDataEntity dataEntity, DynamicObject attBizItem, Set<Long> queryResultAttBizItemIdSet) {
        // A row with no item set has no id, so it gets the required-item message below.
        Long bizItemId = attBizItem == null ? null : attBizItem.getLong("id");
        if(!queryResultAttBizItemIdSet.contains(bizItemId)){
            String errorMsg = ResManager.loadKDString("必填项“考勤业务项目.编码”不存在或者不符合字段筛选条件,请调整。",
                    "AttBizDataValidator_13", "swc-hsas-opplugin");
            // Returning false tells importValidator to skip the duplicate check for this row.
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
        // Returns false with a fatal message when the key matches a stored record or an earlier
        // row; otherwise it records the key. Example: for rows A, B, A where A is not stored, A
        // and B are recorded, and the third row hits the set and gets the duplicate-in-source
        // message.
        DynamicObject data = dataEntity.getDataEntity();
        String attBizDataKey = AttBizDataServiceHelper.getAttBizDataKey(data.getDate("attstartdate"),
                data.getDate("attenddate"), data.getLong("depemp.id"), data.getLong("attbizitem.id"));
        boolean checkResult = true;
        if(existAttBizDataInfoMap.containsKey(attBizDataKey)){
            String identifynumber = data.getString("identifynumber");
            // A row with an identification number passes even when its key is stored. Because
            // stored keys are checked first, such a row is never compared with the batch set.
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
            // Only keys that pass both checks are recorded, so a reported batch duplicate always
            // refers back to the first accepted row with that key.
            currentAttBizDataInfoSet.add(attBizDataKey);
        }
        return checkResult;
    }





}
