/*
 * Blocks deleting calculation-person records that are not in the uncalculated state, and names
 * each blocked record by its salary file number.
 */
package kd.swc.hsas.opplugin.validator.calperson;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 核算人员删除校验
 */
public class CalPersonDelValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] extendedDataEntitys = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntitys) {
            String calState = extendedDataEntity.getDataEntity().getString("calstatus");
            String salaryfileNumber = extendedDataEntity.getDataEntity().getString("salaryfilev.number");
            // calstatus is read as a string, so the enum code is converted with String.valueOf
            // before the comparison. Any other state value fails.
            if (!SWCStringUtils.equals(calState, String.valueOf(CalStateEnum.UNCAL.getCode()))) {
                this.addErrorMessage(extendedDataEntity, String.format(Locale.ROOT,
                        ResManager.loadKDString("%s：删除失败，只可对核算状态为“未计算”的核算人员记录操作删除。", "CalPersonDelValidator_0", "swc-hsas-opplugin", new Object[0]), salaryfileNumber));
            }
        }
    }

}
