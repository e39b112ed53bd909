/*
 * Enables salary file extension fields: loads the enable flag, sets it to "1" on every selected
 * record when the transaction begins, and saves the records through SWCDataServiceHelper.
 */
package kd.swc.hsas.opplugin.web.file;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryFileExtFieldEnableOp extends AbstractOperationServicePlugIn {

    /**
     * 添加属性字段，启用
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("enable"); //启用
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] selectedRows = e.getDataEntities();
        // With no rows selected nothing is changed or saved, and the first-row lookup below is
        // never reached.
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }
        // 更新启用为：启用
        for (DynamicObject dataEntity : selectedRows) {
           dataEntity.set("enable", "1");
        }

        // Rows are saved using the entity type name of the first row, so every selected row is
        // saved as that type.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(selectedRows[0].getDataEntityType().getName());
        helper.save(selectedRows);
    }

}
