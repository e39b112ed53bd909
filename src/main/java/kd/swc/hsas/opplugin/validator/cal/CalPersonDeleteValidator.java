/*
 * Rejects deletion of calculation-person rows whose calculation state is not the not-calculated
 * code, after the base validator's own checks have run. Each row is judged on its own, and each
 * rejected row gets an error naming its salary file number.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 核算人员删除校验
 */
public class CalPersonDeleteValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] extendedDataEntitys = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntitys) {
            String calState = extendedDataEntity.getDataEntity().getString("calstate");
            String salaryfileNumber = extendedDataEntity.getDataEntity().getString("salaryfile.number");
            // The enum code is turned into a string because calstate is read as text. Every other
            // state, calculated or later, is rejected.
            if (!SWCStringUtils.equals(calState, String.valueOf(CalStateEnum.UNCAL.getCode()))) {
                this.addErrorMessage(extendedDataEntity, String.format(Locale.ROOT,
                        ResManager.loadKDString("%s：删除失败，只可对核算状态为“未计算”的核算人员记录操作删除。", "CalPersonDeleteValidator_5",
                                "swc-hsas-opplugin"),
                        salaryfileNumber));
            }
        }
    }
}
