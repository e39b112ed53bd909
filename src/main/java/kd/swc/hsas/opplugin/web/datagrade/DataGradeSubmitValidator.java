/*
 * Validates batch submission of data grade tables: only for the "submit" operation key, each
 * selected record whose "dataentry" collection is null or empty gets a localized error naming its
 * position in the selection.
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
 * 数据分级表批量提交 - 校验
 */
public class DataGradeSubmitValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        // Other operation keys add no errors.
        if (SWCStringUtils.equals("submit", this.getOperateKey())) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();

            // The position counter is incremented before use, so the first record reports 1 and
            // the third record fills the %s placeholder with 3.
            int index = 0;
            for (ExtendedDataEntity dataEntity : dataEntities) {
                index++;
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                DynamicObjectCollection entryentityColl = (DynamicObjectCollection) dynamicObject.get("dataentry");
                if(CollectionUtils.isEmpty(entryentityColl)){
                    this.addErrorMessage(dataEntity,
                            String.format(Locale.ROOT,
                                    ResManager.loadKDString("第%s行分录，数据分级表数据为空。", "DataGradeSubmitValidator_0", "swc-hsas-opplugin"),
                                     index));
                }
            }
        }
    }
}
