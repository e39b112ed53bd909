/*
 * Blocks submitting agency-pay bills whose auditstatus shows they were already sent to finance.
 * Each entity's status is passed to veriStatus, and a non-empty message becomes a fatal error on
 * that entity alone while the loop carries on with the rest.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 代发单提交校验类
 */
public class AgencyPaySubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // With no entities there is nothing to check, so no errors are added.
        if (dataEntities == null) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyObj = dataEntity.getDataEntity();
            String billStatus = dyObj.getString("auditstatus");
            String errMsg = veriStatus(billStatus);
            // A null message from veriStatus counts as empty here, so that bill passes.
            if (!SWCStringUtils.isEmpty(errMsg)) {
                addFatalErrorMessage(dataEntity, errMsg);
            }
        }
    }

    /**
     * Returns null for "A" and for any code not listed, and a localized message for "B", "J" and
     * "K"; only those three codes block a submit.
     */
    private String veriStatus(String billStatus) {
        String msg;
        if (SWCStringUtils.equals(billStatus, "A")) {
            msg = null;
        } else if (SWCStringUtils.equals(billStatus, "B")) {
            msg = ResManager.loadKDString("代发单已提交财务，无法重复提交。", "AgencyPaySubmitValidator_1",
                    "swc-hsas-opplugin", new Object[0]);
        } else if (SWCStringUtils.equals(billStatus, "J")) {
            msg = ResManager.loadKDString("代发单已提交财务付款中，无法重复提交。", "AgencyPaySubmitValidator_2",
                    "swc-hsas-opplugin", new Object[0]);
        } else if (SWCStringUtils.equals(billStatus, "K")) {
            msg = ResManager.loadKDString("提交失败：代发单已提交，财务付款已完成，无法重复提交。", "AgencyPaySubmitValidator_3",
                    "swc-hsas-opplugin", new Object[0]);
        } else {
            msg = null;
        }
        return msg;
    }
}
