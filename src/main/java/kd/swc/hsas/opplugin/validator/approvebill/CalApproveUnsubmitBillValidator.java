/*
 * Allows the revoke operation only for approval bills whose status on the selected entity is "B"
 * or "D", and adds an error through addErrorMessage for every other bill.
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @description <撤销操作的校验器>
 */
public class CalApproveUnsubmitBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The status is read from the entity passed to the validator, with no second fetch; a
            // null status matches neither code and is rejected.
            String billStatus = dataEntity.getString("billstatus");
            // 反提交操作只有在已提交和审批中状态进行，状态不满足直接阻断操作
            if ("B".equals(billStatus)
                    || "D".equals(billStatus)) {
                continue;
            }
            String errorMsg = ResManager.loadKDString(
                    "只有“已提交”或“审批中”的数据才能撤销。",
                    "CalApproveUnsubmitBillValidator_0",
                    "swc-hsas-opplugin");
            addErrorMessage(extendedDataEntity, errorMsg);
        }
    }
}
