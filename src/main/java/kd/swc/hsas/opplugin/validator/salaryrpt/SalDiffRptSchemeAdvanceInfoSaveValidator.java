/*
 * Save validator for a salary difference report scheme. It rejects a scheme whose difference-value
 * and growth-rate flags are both off. For a scheme that passes, it fills in advanced info through
 * SalaryRptService and copies each field row's tag into its isdimension value. The entity is
 * changed inside validation, and only schemes that pass are changed.
 */
package kd.swc.hsas.opplugin.validator.salaryrpt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Description 薪酬差异分析方案更新读取高级信息校验器
 */
public class SalDiffRptSchemeAdvanceInfoSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject schemeDyn = dataEntity.getDataEntity();
            // Each flag is read from the entity being saved, so the check runs separately for
            // every scheme in the batch.
            boolean isDiffValShow = schemeDyn.getBoolean("isdiffvalshow");
            boolean isDiffRateShow = schemeDyn.getBoolean("isdiffrateshow");
            if (!isDiffValShow && !isDiffRateShow) {
                this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("至少开启一个差异分析指标：差值或者增长率。",
                        "SalDiffRptSchemeAdvanceInfoSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
            } else {
                // 组装高级信息
                SalaryRptService.setSchemeAdvanceInfo(schemeDyn);
                // 设置维度
                resetIsDimension(schemeDyn);
            }
        }
    }

    /**
     * The tag is copied as it is; rows with an empty tag keep their current isdimension value.
     */
    private void resetIsDimension(DynamicObject schemeDyn) {
        DynamicObjectCollection fieldEntry = schemeDyn.getDynamicObjectCollection("entryentity");
        for (DynamicObject fieldDyn : fieldEntry) {
            String fieldTag = fieldDyn.getString("fieldtag");
            if (!StringUtils.isEmpty(fieldTag)) {
                fieldDyn.set("isdimension", fieldTag);
            }
        }
    }

}
