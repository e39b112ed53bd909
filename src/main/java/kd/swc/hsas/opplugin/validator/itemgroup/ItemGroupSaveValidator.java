/*
 * Blocks saving an item group when both of its entry collections, "slitementry" and
 * "slitemtypeentry", are empty. validate walks every entity in the batch and sets a flag when
 * either collection is non-empty. Otherwise it adds a fatal error to that entity.
 */
package kd.swc.hsas.opplugin.validator.itemgroup;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class ItemGroupSaveValidator extends SWCDataBaseValidator {
    private static final String[] entryArr = new String[]{"slitementry", "slitemtypeentry"};

    @Override
    public void validate(){
        ExtendedDataEntity[] dataEntities = getDataEntities();

        for(ExtendedDataEntity dataEntity : dataEntities){
            // 只有头没有分录的时候保存，给出提示
            boolean isHasData = false;
            // One non-empty collection is enough: the loop still checks the other key, but the
            // flag never goes back to false once set.
            for(String entry: entryArr) {
                DynamicObjectCollection dynamicObjectCollection = dataEntity.getDataEntity().getDynamicObjectCollection(entry);
                if (!SWCListUtils.isEmpty(dynamicObjectCollection)) {
                    isHasData = true;
                }
            }

            if(!isHasData) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“包含薪酬项目”分录不能为空。", "ItemGroupSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
            }
        }
    }
}
