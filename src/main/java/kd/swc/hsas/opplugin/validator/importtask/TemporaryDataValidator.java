/*
 * Blocks deletion of temporary import data whose status is one of two codes and adds an error to
 * each such entity.
 */
package kd.swc.hsas.opplugin.validator.importtask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCCoreBaseBillValidator;

/**
 * desc: 临时数据删除
 */
public class TemporaryDataValidator extends SWCCoreBaseBillValidator {

    @Override
    public void validate() {
        super.validate();
        DynamicObject obj = null;
        for (ExtendedDataEntity entity : this.getDataEntities()) {
            obj = entity.getDataEntity();
            // 只能删除未审核、未写入的数据
            if ("4".equals(obj.getString("datastatus")) || "5".equals(obj.getString("datastatus"))) {
                // The loop continues after an error, so every blocked row in the batch gets its
                // own message.
                this.addErrorMessage(entity, ResManager.loadKDString("数据已审核或已写入，无法删除。", "TemporaryDataValidator_0","swc-hsas-opplugin"));
            }
        }
    }
}
