/*
 * Checks accumulator records during audit. For each entity, validate walks every accumulator
 * member row twice, first for dates and then for the referenced item, and adds a fatal error to
 * that entity for each failing row. Audit is stricter than save and submit: every row must carry a
 * start date here, while the end date stays optional. Checks do not stop at the first failure, so
 * one entity can collect several messages.
 */
package kd.swc.hsas.opplugin.validator.accumulator;

import java.util.Date;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 审核
 *
 */
public class AccumulatorAuditValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // Base class checks run first, before the member-row checks below.
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity extendedDataEntity : dataEntities){
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            checkStartDateAndEndDate(extendedDataEntity, dataEntity);
            checkAccMemItem(extendedDataEntity, dataEntity);
        }
    }

    private void checkStartDateAndEndDate(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        DynamicObjectCollection accMemberEntrys = dataEntity.getDynamicObjectCollection("accmemberentry");
        for (int i = 0; i < accMemberEntrys.size(); i++) {
            DynamicObject accMemEntry = accMemberEntrys.get(i);
            Date accMemStartDate = accMemEntry.getDate("accmemstartdate");
            Date accMemEndDate = accMemEntry.getDate("accmemenddate");
            // A missing start date is reported with its row number, which is one-based: the row at
            // index 2 shows as row 3. The end date is not compared for that row.
            if(accMemStartDate == null){
                String errorMsg = ResManager.loadKDString("请填写“累加成员”第%s行：“开始日期”。", "AccumulatorAuditValidator_2", "swc-hsas-opplugin", new Object[0]);
                addFatalErrorMessage(extendedDataEntity, String.format(Locale.ROOT,errorMsg,i+1));
            }else {
                // Date.after is strict, so equal start and end dates pass, and a row with no end
                // date also passes.
                if (accMemEndDate != null && accMemStartDate.after(accMemEndDate)) {
                    addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString(
                        "开始日期需小于等于结束日期。", "AccumulatorAuditValidator_0", "swc-hsas-opplugin", new Object[0]));
                }
            }
        }
    }

    private void checkAccMemItem(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        DynamicObjectCollection accMemEntrys = dataEntity.getDynamicObjectCollection("accmemberentry");
        for (DynamicObject accMemEntry : accMemEntrys){
            String memberType = accMemEntry.getString("membertype");
            // Membertype "2" rows must reference a bizitem; any other membertype value is checked
            // against salaryitem instead, with the same message either way.
            if(SWCStringUtils.equals("2", memberType)){
                DynamicObject bizItem = accMemEntry.getDynamicObject("bizitem");
                if(SWCObjectUtils.isEmpty(bizItem)){
                    addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("累加成员项目名称不能为空。", "AccumulatorAuditValidator_1", "swc-hsas-opplugin", new Object[0]));
                }
            }else {
                DynamicObject salaryItem = accMemEntry.getDynamicObject("salaryitem");
                if(SWCObjectUtils.isEmpty(salaryItem)){
                    addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("累加成员项目名称不能为空。", "AccumulatorAuditValidator_1", "swc-hsas-opplugin", new Object[0]));
                }
            }
        }
    }
}
