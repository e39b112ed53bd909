/*
 * Checks, only when the operation option needValidate equals "1", that each selected bank-card
 * change bill has update status "F", and adds an error naming the bill number for every bill that
 * does not.
 */
package kd.swc.hsas.opplugin.validator.bankaccountmodifybill;

import java.util.Locale;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * description:银行卡变更单更新发放明细的校验类
 */
public class ModifyBillPayDetailUpdateValidator extends AbstractValidator {

    private static final String NEED_VALIDATE = "1";

    @Override
    public void validate() {
        // 是否需要校验
        RefObject<String> isNeed = new RefObject<>();
        getOption().tryGetVariableValue("needValidate", isNeed);
        // Putting the constant first means an unset or null option value skips the check instead
        // of failing.
        if (NEED_VALIDATE.equals(isNeed.getValue())) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            checkBillStatus(dataEntities);
        }
    }

    /**
     * 更新状态需要为更新失败
     *
     * @param dataEntities 数据
     */
    private void checkBillStatus(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String updateStatus = dynamicObject.getString("updatestatus");
            String billNo = dynamicObject.getString("billno");
            // Any status other than "F", null included, adds one error for that bill, with the
            // bill number filling the %s slot.
            if (!"F".equals(updateStatus)) {
                String msg = ResManager.loadKDString("%s: 只可对更新状态为“更新失败”的变更单操作更新发放明细。",
                        "ModifyBillPayDetailUpdateValidator_0", "swc-hsas-opplugin");
                addErrorMessage(dataEntity, String.format(Locale.ROOT, msg, billNo));
            }
        }
    }
}
