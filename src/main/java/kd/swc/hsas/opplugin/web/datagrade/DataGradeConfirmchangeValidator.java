/*
 * Validates the confirm-change operation on data grade records: when the operation key is
 * "confirmchange", each selected record whose "dataentry" collection is null or empty gets one
 * localized error saying the grade table has no data and cannot be changed, while records that
 * have rows get no error.
 */
package kd.swc.hsas.opplugin.web.datagrade;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 数据分级变更确认 校验
 */
public class DataGradeConfirmchangeValidator extends SWCDataBaseValidator{


    @Override
    public void validate() {
        // Base-class checks run first, and the empty-entry rule is added on top of them.
        super.validate();
        // Any other operation key skips the check, so this validator adds nothing if it is
        // attached to a different operation.
        if (SWCStringUtils.equals("confirmchange", this.getOperateKey())) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();

            int index = 0;
            for (ExtendedDataEntity dataEntity : dataEntities) {
                index++;
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                DynamicObjectCollection entryentityColl = (DynamicObjectCollection) dynamicObject.get("dataentry");
                // Every entity that has no "dataentry" rows gets the error.
                if(CollectionUtils.isEmpty(entryentityColl)){
                    this.addErrorMessage(dataEntity,
                            String.format(Locale.ROOT,
                                    ResManager.loadKDString("所选数据分级表数据为空，无法变更。", "DataGradeConfirmchangeValidator_0", "swc-hsas-opplugin"),
                                     index));
                    continue;
                }
            }
        }
    }
}
