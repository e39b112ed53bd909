/*
 * Blocks deletion of any bill whose billstatus is neither A nor F, adding one error per such bill
 * and letting the rest through.
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @description <删除操作的校验器>
 */
public class CalApproveDeleteBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String billStatus = dataEntity.getString("billstatus");
            // 删除操作只有在暂存和废弃状态进行
            if ("A".equals(billStatus) || "F".equals(billStatus)) {
                continue;
            }
            // Also reached for a null billstatus, because both equals checks are called on the
            // literals.
            String errorMsg = ResManager.loadKDString(
                    "只有“暂存”或“废弃”的数据才能删除。",
                    "CalApproveDeleteBillValidator_0",
                    "swc-hsas-opplugin");
            addErrorMessage(extendedDataEntity, errorMsg);
        }
    }
}
