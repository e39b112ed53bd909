/*
 * On save of a data grade business-unit configuration, loads the number and unique code fields
 * and, before the transaction, sets each record's unique code to "BR_" plus its number, e.g.
 * number "U01" gives "BR_U01".
 */
package kd.swc.hsas.opplugin.web.datagrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 数据分级业务单元配置列表保存时初始化唯一code
 */
public class DataGradeSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加字段：编码和唯一code
        e.getFieldKeys().add("number"); //编码
        // Both fields are requested here so they are present on the entities read and written
        // below.
        e.getFieldKeys().add("uniquecode"); //编码唯一code
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs event) {
        DynamicObject[] dataEntities = event.getDataEntities();
        if (dataEntities.length <= 0) {
            return ;
        }
        // 业务单元配置保存，默认为'BR_'+number
        for (DynamicObject dataObj : dataEntities) {
            String number = dataObj.getString("number");
            // A null or empty number leaves the existing unique code unchanged.
            if (!SWCStringUtils.isEmpty(number)) {
                dataObj.set("uniquecode", "BR_" + number);
            }
        }
    }



}
