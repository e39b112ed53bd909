/*
 * Allows social insurance data to be adjusted only when its use status is "0"; any other value
 * adds a fatal error that names the person and the insurance period number.
 */
package kd.swc.hsas.opplugin.validator.insurance;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * desc: 社保数据调整时的校验
 */
public class InsuranceDataChangeValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();

            String usestatus = obj.getString("usestatus");
            // The message placeholders {0} and {1} receive the person's name and the period
            // number, in that order.
            if (!SWCStringUtils.equals(usestatus, "0")) {

                // 仅可调整状态为“未使用”的社保数据。
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：仅可调整状态为“未使用”的社保数据。", "InsuranceDataChangeValidator_0",
                        "swc-hsas-opplugin", obj.getString("person.name"), obj.getString("sinsurperiodnumber")));
            }
        }
    }
}
