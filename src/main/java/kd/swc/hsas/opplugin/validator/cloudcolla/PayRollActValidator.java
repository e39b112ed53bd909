/*
 * Requires every collaboration-operation row of a payroll activity to have its trigger filled,
 * adding one fatal error per empty row that carries the row's number.
 */
package kd.swc.hsas.opplugin.validator.cloudcolla;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * @description: 云协同 薪酬活动校验
 */
public class PayRollActValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            checkEntryMustInput(extendedDataEntity);
        }
    }

    /**
     * 检查分录必录
     */
    private void checkEntryMustInput(ExtendedDataEntity extendedDataEntity) {
        DynamicObjectCollection dynamicObjects = extendedDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
        // The template is loaded once and filled per row by MessageFormat, where {0} takes the row
        // number.
        String message = ResManager.loadKDString("协作操作信息分录第{0}行，协作操作为必填项。", "PayRollActValidator_0", "swc-hsas-opplugin", new Object[0]);
        int i = 1;
        for (DynamicObject dy : dynamicObjects) {
            DynamicObject triggerColla = dy.getDynamicObject("triggercolla");
            if (SWCObjectUtils.isEmpty(triggerColla)) {
                this.addFatalErrorMessage(extendedDataEntity, MessageFormat.format(message, i));
            }
            // The counter advances on every row, filled or not, so it is 1-based by position. An
            // empty third row reports 3 even when the earlier rows are valid.
            i++;
        }
    }

}
