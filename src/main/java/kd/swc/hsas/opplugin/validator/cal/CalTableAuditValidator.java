/*
 * Validates calculation records before audit, adding a message for each record that may not be
 * audited. The personal-tax calculation setting is looked up once for the batch. Each record is
 * then checked for a stop-pay hold and, if it has none, for its calculation state. State checks
 * run in a fixed order: audited, approved, in workflow, then the completion rule. When tax
 * calculation is enabled, the completion rule also requires the tax data status to be pulled.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 核算记录审核
 */
public class CalTableAuditValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        //拿到待校验的对象
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty batch returns before the first row is read, since the task lookup below needs
        // that row.
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // The tax setting comes only from the first row's task and is applied to every row, so
        // rows from another task are judged by that same setting.
        long calTaskId = dataEntities[0].getDataEntity().getLong("caltask.id");
        // The setting is fetched once per validation pass rather than per row, so the service is
        // called a single time for the whole batch.
        Boolean taxCalEnableStatus = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //①编号为[#档案编号#]的档案：停缓发状态为“终止发放”，无法审核。原因：无法审核终缓发状态为终止发放的人员
            if (!checkOnHoldStatus(dataEntity)) {
                //②编号为[#档案编号#]的档案： 已经审批，不能再次审核。
                //③编号为[#档案编号#]的档案： 已经进入工作流审批，不能再次审核。
                //④编号为[#档案编号#]的档案： 核算记录核算状态为已计算才可以进行审核
                checkCalTableRecord(dataEntity, taxCalEnableStatus);
            }
        }
    }

    /**
     * 校验停缓发状态，停缓发状态为"终止发放"的时候提示不能审核
     *
     * @return true:拦截操作|false:不拦截操作
     */
    private boolean checkOnHoldStatus(ExtendedDataEntity dataEntity) {
        // A missing row returns false, so it still reaches checkCalTableRecord, whose own guard
        // adds a second message, this time as an error.
        if (dataEntity == null || dataEntity.getDataEntity() == null) {
            addMessage(dataEntity, ResManager.loadKDString("校验对象为空，可能已被删除，请核实。", "CalTableAuditValidator_7", "swc-hsas-opplugin"));
            return false;
        }
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String onHoldStatus = dynamicObject.getString("onholdstatus");
        String salaryFileNumber = dynamicObject.getString("salaryfile.number");

        if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHoldStatus)) {
            String errorMsg = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：停缓发状态为“终止发放”，无法审核。", "CalTableAuditValidator_5",
                            "swc-hsas-opplugin"),
                    salaryFileNumber);
            addMessage(dataEntity, errorMsg);
            // Returning true makes validate skip the state checks, so a stop-pay row receives only
            // this message.
            return true;
        }
        return false;
    }

    /**
     * 检查核算记录表
     * ②编号为[#档案编号#]的档案： 核算状态为“已审核”
     * ③编号为[#档案编号#]的档案： 核算状态为“已审批”
     * 核算状态为“待审批，审批中，审批不通过”
     * ④编号为[#档案编号#]的档案： 核算状态不为“计算完成”
     *
     * @param dataEntity 待校验数据
     * @param taxCalEnableStatus 是否启用个税计算
     */
    private void checkCalTableRecord(ExtendedDataEntity dataEntity, boolean taxCalEnableStatus) {
        if (dataEntity == null || dataEntity.getDataEntity() == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("校验对象为空，可能已被删除，请核实。", "CalTableAuditValidator_7",
                    "swc-hsas-opplugin"));
            return;
        }
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String calState = dynamicObject.getString("calstatus");
        String fileNumber = dynamicObject.getString("salaryfile.number");
        // Only the first matching branch adds a message. Both approved codes share the second
        // branch. A record in the fully calculated state with tax calculation disabled falls
        // through every branch and passes.
        if (CalStateEnum.AUDIT.getCode().equals(calState)) {
            String failMessage = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：核算记录已经审核，无法再次审核。", "CalTableAuditValidator_1",
                            "swc-hsas-opplugin"),
                    fileNumber);
            addMessage(dataEntity, failMessage);
        } else if (CalStateEnum.APPROVAL.getCode().equals(calState)
                || CalStateEnum.APPROVALED.getCode().equals(calState)) {
            // 已经审批，不能再次审核。
            String failMessage = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：核算记录已经审批，无法再次审核。", "CalTableAuditValidator_2",
                            "swc-hsas-opplugin"),
                    fileNumber);
            addMessage(dataEntity, failMessage);
        } else if (CalStateEnum.WAIT_APPROVALED.getCode().equals(calState)
                || CalStateEnum.APPROVALING.getCode().equals(calState)
                || CalStateEnum.APPROVALED_NOT_PASS.getCode().equals(calState)) {
            // 已经进入工作流审批，不能再次审核。
            String failMessage = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：核算记录已进入工作流审批，无法再次审核。",
                            "CalTableAuditValidator_4", "swc-hsas-opplugin"),
                    fileNumber);
            addMessage(dataEntity, failMessage);
        } else if (taxCalEnableStatus) {
            // With tax calculation enabled, a record passes only when both states match. For
            // example, calstatus at the fully calculated code with taxstatus not pulled still
            // yields this message.
            if (!CalStateEnum.ALL_CALED.getCode().equals(calState)
                    || !TaxStateEnum.PULLED.getCode().equals(dynamicObject.getString("taxstatus"))) {
                String failMessage = String.format(Locale.ROOT,
                        ResManager.loadKDString("编号为%s的档案：核算状态为“计算完成”，个税数据状态为“已获取”的核算记录，方可进行审核。",
                                "CalTableAuditValidator_8", "swc-hsas-opplugin"),
                        fileNumber);
                addMessage(dataEntity, failMessage);
            }
        } else if (!CalStateEnum.ALL_CALED.getCode().equals(calState)) {
            // Without tax calculation, the tax data status is not read and only the fully
            // calculated state passes. States such as not calculated reach this message.
            String failMessage = String.format(Locale.ROOT,
                    ResManager.loadKDString("编号为%s的档案：核算状态不为“计算完成”，无法审核。",
                            "CalTableAuditValidator_6", "swc-hsas-opplugin"),
                    fileNumber);
            addMessage(dataEntity, failMessage);
        }
    }
}
