/*
 * Checks time-window constraint settings on save. A record that has neither bizallcfg set nor any
 * entryentity row gets a fatal error. For the other records, it collects the business-data
 * template ids from entryentity and queries other hsas_paynode records that reference any of them.
 * All clashes are reported in one error message, one line per returned row.
 */
package kd.swc.hsas.opplugin.validator.cal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 时间窗口约束设置保存校验器
 */
public class PayNodeSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paynode");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
            if (!dataEntity.getBoolean("bizallcfg") && (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0)) {
                this.addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("请添加业务数据模板。", "PayNodeSaveValidator_1", "swc-hsas-opplugin"));
            } else {
                List<Long> bizItemIds = new ArrayList<>(dynamicObjectCollection.size());
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    long bizItemId = dynamicObject.getLong("bizitem.id");
                    bizItemIds.add(bizItemId);
                }
                QFilter qFilter = new QFilter("entryentity.bizitem", "in", bizItemIds);
                // Leaving out the record's own primary key keeps an existing record from matching
                // itself when it is saved again.
                QFilter idQFilter = new QFilter("id", "!=", dataEntity.getPkValue());
                String selectProperties = "name,entryentity.bizitem.name";
                DynamicObject[] dynamicObjects = helper.queryOriginalArray(selectProperties, new QFilter[]{qFilter, idQFilter});
                if (dynamicObjects.length > 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        // A newline is added only between entries, so three hits give two
                        // separators and no trailing one.
                        if (SWCStringUtils.isNotEmpty(stringBuilder.toString())) {
                            stringBuilder.append('\n');
                        }
                        stringBuilder.append(MessageFormat.format(ResManager.loadKDString("业务数据模板“{0}”已被时间窗口约束设置“{1}”引用。", "PayNodeSaveValidator_0", "swc-hsas-opplugin"), dynamicObject.getString("entryentity.bizitem.name"), dynamicObject.getString("name")));
                    }
                    this.addErrorMessage(extendedDataEntity, stringBuilder.toString());
                }
            }
        }
    }
}
