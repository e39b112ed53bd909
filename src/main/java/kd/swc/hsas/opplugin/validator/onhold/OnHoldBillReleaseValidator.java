/*
 * Rejects releasing any hold bill whose status is neither the on-hold code nor the to-pay code,
 * and names the bill's person in the error. Its two static helpers are also used by the stop-pay
 * check.
 */
package kd.swc.hsas.opplugin.validator.onhold;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;

/**
 * 解扣校验：只有暂停发放或待发放的停缓发单可以解扣
 */
public class OnHoldBillReleaseValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            if (!isHolding(dataEntity.getDataEntity())) {
                // The localized template carries a %s slot, which String.format fills with the
                // person's name.
                addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("%s：只有暂停发放或待发放的停缓发单可以解扣。",
                    "OnHoldBillReleaseValidator_0", "swc-hsas-opplugin"), getName(dataEntity.getDataEntity())));
            }
        }
    }

    static boolean isHolding(DynamicObject bill) {
        int status = bill.getInt("status");
        return status == OnHoldStatusEnum.STATUS_ONHOLD.getCode() || status == OnHoldStatusEnum.STATUS_TOPAY.getCode();
    }

    static String getName(DynamicObject bill) {
        return bill.getString("person.name");
    }
}
