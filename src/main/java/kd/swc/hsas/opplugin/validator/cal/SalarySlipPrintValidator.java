/*
 * Blocks salary-slip printing for each record whose calstatus is not among the codes that
 * CalStateEnum.getCalStateCodesAfter returns for AUDIT, and adds a fatal error to it.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 工资条打印校验器
 *
 */
public class SalarySlipPrintValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        // The allowed codes are computed once per batch and reused for every record.
        List<String> calStateCodes = CalStateEnum.getCalStateCodesAfter(CalStateEnum.AUDIT);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if (!calStateCodes.contains(dataEntity.getString("calstatus"))) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("只能打印权限内“审核”和“审批”阶段的数据。", "SalarySlipPrintValidator_1", "swc-hsas-opplugin"));
            }
        }
    }
}
