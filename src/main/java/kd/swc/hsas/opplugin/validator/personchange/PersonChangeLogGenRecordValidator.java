/*
 * Checks person change logs before generation and gives each log at most one error. Status 1 and
 * status 2 are refused with their own messages, and a log in any other status is refused only when
 * its salary file id is 0. The base class checks run first.
 */
package kd.swc.hsas.opplugin.validator.personchange;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 生成人员变动：只有未生成（0）或生成失败（3）的变动日志可以生成，且须关联薪资档案
 */
public class PersonChangeLogGenRecordValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject log = dataEntity.getDataEntity();
            String status = log.getString("status");
            if ("1".equals(status)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}：人员变动已生成，无需重复生成。",
                    "PersonChangeLogGenRecordValidator_0", "swc-hsas-opplugin", log.getString("bizdatacode")));
            } else if ("2".equals(status)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}：人员变动正在生成中，请稍后再试。",
                    "PersonChangeLogGenRecordValidator_1", "swc-hsas-opplugin", log.getString("bizdatacode")));
            } else if (log.getLong("salaryfile.id") == 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}：未关联薪资档案，无法生成人员变动。",
                    "PersonChangeLogGenRecordValidator_2", "swc-hsas-opplugin", log.getString("bizdatacode")));
            }
        }
    }
}
