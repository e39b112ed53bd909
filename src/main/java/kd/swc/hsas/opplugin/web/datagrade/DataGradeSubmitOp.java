/*
 * Submit operation for data grade tables: loads the entry collection, number and unique code,
 * registers DataGradeSubmitValidator to reject records with no entry rows, and before the
 * transaction stamps each record's unique code as "BR_" plus its number.
 */
package kd.swc.hsas.opplugin.web.datagrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class DataGradeSubmitOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The entry collection is loaded so the validator can test it for emptiness.
        e.getFieldKeys().add("dataentry");
        e.getFieldKeys().add("number"); //编码
        e.getFieldKeys().add("uniquecode"); //编码唯一code
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new DataGradeSubmitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
        DynamicObject[] dataEntities = event.getDataEntities();
        if (dataEntities.length <= 0){
            return ;
        }
        // 业务单元配置保存，默认为'BR_'+number
        for (DynamicObject dataObj : dataEntities) {
            String number = dataObj.getString("number");
            // Records without a number keep their current unique code.
            if (!SWCStringUtils.isEmpty(number)) {
                dataObj.set("uniquecode", "BR_" + number);
            }
        }
    }

}
