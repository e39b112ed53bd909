/*
 * Applies the release check's holding-status rule to the stop-pay operation, reusing its helpers
 * for the status test and for the person name in the error.
 */
package kd.swc.hsas.opplugin.validator.onhold;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 停发校验：只有暂停发放或待发放的停缓发单可以停发
 */
public class OnHoldBillStopPayValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            if (!OnHoldBillReleaseValidator.isHolding(dataEntity.getDataEntity())) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("%s：只有暂停发放或待发放的停缓发单可以停发。",
                    "OnHoldBillStopPayValidator_0", "swc-hsas-opplugin"), OnHoldBillReleaseValidator.getName(dataEntity.getDataEntity())));
            }
        }
    }
}
