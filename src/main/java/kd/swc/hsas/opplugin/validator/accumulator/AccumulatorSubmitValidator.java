/*
 * Validates accumulators on submit: each entity must have at least one accumulator member row, and
 * then its name, member dates and member items are checked as on save. An empty member list is a
 * fatal error, but checking continues, and the row loops then find nothing to report. Name
 * problems are plain errors, and the other checks add fatal errors, one per failing row. Start and
 * end dates may each be empty; only a start later than the end fails.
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
 * 提交
 *
 */
public class AccumulatorSubmitValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // Base class checks run before the member checks.
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity extendedDataEntity : dataEntities){
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // This same collection is handed to the date check, while checkAccMemItem reads
            // accmemberentry again from the entity.
            DynamicObjectCollection accMemberEntry = dataEntity.getDynamicObjectCollection("accmemberentry");
            // An empty collection has size 0, so this fires only when there are no member rows.
            if(accMemberEntry.size() <= 0){
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("请至少维护一个累加成员后再提交。", "AccumulatorSubmitValidator_1", "swc-hsas-opplugin", new Object[0]));
            }
            String name = dataEntity.getString("name");
            // 校验名称是否包含特殊字符
            this.checkNameIllegal(extendedDataEntity, name);
            // 校验开始日期， 结束日期
            this.checkStartDateAndEndDate(extendedDataEntity, accMemberEntry);
            // 校验累加成员的项目
            this.checkAccMemItem(extendedDataEntity, dataEntity);
        }
    }

    /**
     * 校验开始日期，结束日期
     */
    private void checkStartDateAndEndDate(ExtendedDataEntity extendedDataEntity, DynamicObjectCollection accMemberEntry) {
        for(DynamicObject accMemEntry : accMemberEntry){
            Date accMemStartDate = accMemEntry.getDate("accmemstartdate");
            Date accMemEndDate = accMemEntry.getDate("accmemenddate");
            // Skips rows missing either date. Date.after is strict, so equal dates pass, and a
            // start one day past the end fails with a message that names no row.
            if(accMemStartDate != null && accMemEndDate != null && accMemStartDate.after(accMemEndDate)){
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("开始日期需小于等于结束日期。", "AccumulatorSubmitValidator_0", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验名称格式
     */
    private void checkNameIllegal(ExtendedDataEntity extendedDataEntity, String name) {
        // 校验名称中是否包含特殊字符
        if (StringCheckUtils.checkNameIsContainSpecialChar(name)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("名称不能包含特殊字符“【”、“[”、“]”、“】”。", "AccumulatorSaveValidator_1", "swc-hsas-opplugin", new Object[0]));
        }
    }

    private void checkAccMemItem(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        DynamicObjectCollection accMemEntrys = dataEntity.getDynamicObjectCollection("accmemberentry");
        for (DynamicObject accMemEntry : accMemEntrys){
            String memberType = accMemEntry.getString("membertype");
            // Membertype "2" rows are checked for a bizitem; any other value falls to the
            // salaryitem check.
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
}
