/*
 * Submit validator for the pay result template. After the base validation, it rejects with a fatal
 * error each template whose resultlist entry is empty, so the template cannot be submitted without
 * result table content.
 */
package kd.swc.hsas.opplugin.web.calresulttpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 算薪结果表模版提交校验器
 *
 *
 */
public class CalResultTplSubmitValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        // The check runs only for the submit operation key; other operations using this validator
        // get the base validation alone.
        if (SWCStringUtils.equals("submit", getOperateKey())){
            ExtendedDataEntity[] dataEntities = getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                DynamicObjectCollection entryentityColl = (DynamicObjectCollection) dynamicObject.get("resultlist");
                if (CollectionUtils.isEmpty(entryentityColl)){
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请填写“结果表内容设置”。", "CalResultTplSubmitValidator_0", "swc-hsas-opplugin", new Object[0]));
                }
            }
        }
    }
}
