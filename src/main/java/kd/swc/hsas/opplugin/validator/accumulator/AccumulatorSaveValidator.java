/*
 * Validates accumulators on save, checking each entity's name, then its member row dates, then
 * each row's referenced item. Unlike audit, a missing start or end date is allowed here, and only
 * a start date later than the end date is rejected. Name problems are added as plain errors. Date
 * and item problems are added as fatal errors, one per failing row, so a single entity can collect
 * several messages.
 */
package kd.swc.hsas.opplugin.validator.accumulator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 保存
 *
 */
public class AccumulatorSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // Base class checks run before the accumulator-specific ones.
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String name = dataEntity.getString("name");
            // 校验名称是否包含特殊字符
            this.checkNameIllegal(extendedDataEntity, name);
            // 校验开始日期， 结束日期
            this.checkStartDateAndEndDate(extendedDataEntity, dataEntity);
            // 校验累加成员的项目
            this.checkAccMemItem(extendedDataEntity, dataEntity);
        }
    }

    private void checkAccMemItem(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        DynamicObjectCollection accMemEntrys = dataEntity.getDynamicObjectCollection("accmemberentry");
        for (DynamicObject accMemEntry : accMemEntrys){
            String memberType = accMemEntry.getString("membertype");
            // Membertype "2" selects the bizitem reference; every other value is checked against
            // salaryitem, with the same empty-item message either way.
            if(SWCStringUtils.equals("2", memberType)){
                DynamicObject bizItem = accMemEntry.getDynamicObject("bizitem");
                if(SWCObjectUtils.isEmpty(bizItem)){
                    addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("累加成员项目名称不能为空。", "AccumulatorSaveValidator_2", "swc-hsas-opplugin", new Object[0]));
                }
            }else {
                DynamicObject salaryItem = accMemEntry.getDynamicObject("salaryitem");
                if(SWCObjectUtils.isEmpty(salaryItem)){
                    addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("累加成员项目名称不能为空。", "AccumulatorSaveValidator_2", "swc-hsas-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 校验开始日期，结束日期
     */
    private void checkStartDateAndEndDate(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        DynamicObjectCollection accMemberEntrys = dataEntity.getDynamicObjectCollection("accmemberentry");
        for (DynamicObject accMemEntry : accMemberEntrys){
            Date accMemStartDate = accMemEntry.getDate("accmemstartdate");
            Date accMemEndDate = accMemEntry.getDate("accmemenddate");
            // Both dates must be present for the comparison. Date.after is strict, so equal days
            // pass, and a start one day after the end fails. The message carries no row number, so
            // two bad rows give two identical messages.
            if(accMemStartDate != null && accMemEndDate != null && accMemStartDate.after(accMemEndDate)){
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("开始日期需小于等于结束日期。", "AccumulatorSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验名称格式
     */
    private void checkNameIllegal(ExtendedDataEntity extendedDataEntity, String name) {
        // 校验名称中是否包含特殊字符
        if (StringCheckUtils.checkNameIsContainSpecialChar(name)) {
            // The special-character test is delegated to StringCheckUtils, and the message names
            // the square and lenticular brackets as the rejected characters.
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("名称不能包含特殊字符“【”、“[”、“]”、“】”。", "AccumulatorSaveValidator_1", "swc-hsas-opplugin", new Object[0]));
        }
    }
}
