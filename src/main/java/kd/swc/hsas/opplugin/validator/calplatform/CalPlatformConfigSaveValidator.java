/*
 * Checks a calculation platform configuration on save. When custom rules are switched on, the
 * person-group entry needs at least one row, and the chart configuration entry always needs at
 * least one row marked to be shown. The two checks are independent, so one entity can receive both
 * errors.
 */
package kd.swc.hsas.opplugin.validator.calplatform;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 核算平台配置
 *
 */
public class CalPlatformConfigSaveValidator extends SWCDataBaseValidator {

    /**
     * Entry key of the chart configuration rows read in validate.
     */
    public static final String KEY_CHARTCONFIGENTENTITY = "chartconfigent";

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 自定义规则至少需要配置一行
            DynamicObject config = dataEntity.getDataEntity();
            if (config.getBoolean("isuserule")) {
                DynamicObjectCollection groups = config.getDynamicObjectCollection("persongroupentity");
                // A null collection and an empty one are treated alike.
                if (groups == null || groups.size() == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请至少维护一行有效数据于特定人员检查规则分录。", "CalPlatformConfigSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
                }
            }
            DynamicObjectCollection chartconfigs = config.getDynamicObjectCollection(KEY_CHARTCONFIGENTENTITY);
            boolean hasShownChart = false;
            // The scan stops at the first shown row. An empty chart entry leaves the flag false
            // and so fails.
            for (DynamicObject chartconfig : chartconfigs) {
                if (chartconfig.getBoolean("isshow")) {
                    hasShownChart = true;
                    break;
                }
            }
            if (!hasShownChart) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("薪资变化趋势的显示设置至少设置一个。", "CalPlatformConfigSaveValidator_1", "swc-hsas-opplugin", new Object[0]));
            }
        }

    }
}
