/*
 * Blocks deleting accumulators that are enabled: each entity whose enable field is the string "1"
 * gets an error message, and entities with any other enable value pass this check.
 */
package kd.swc.hsas.opplugin.validator.accumulator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 删除
 *
 */
public class AccumulatorDelValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for(ExtendedDataEntity extendedDataEntity : dataEntities){
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String enable = dataEntity.getString("enable");
            // 是否启用
            if(SWCStringUtils.equals("1", enable) ){
                this.addErrorMessage(extendedDataEntity, ResManager.
                        loadKDString("删除失败，累加器已启用。","AccumulatorDelValidator_1", "swc-hsas-opplugin", new Object[0]) );
            }
        }
    }
}
