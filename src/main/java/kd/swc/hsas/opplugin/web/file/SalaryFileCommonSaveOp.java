/*
 * Saves custom salary business data: adds CommonSaveValidator after the base validators, cancels
 * the transaction when the option variable "op" is "validate" so the call only runs validation,
 * and after the transaction passes the saved entities to BizDataHelper to update file information
 * in the business data tab.
 */
package kd.swc.hsas.opplugin.web.file;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.opplugin.validator.salaryfile.CommonSaveValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 自定义薪资业务保存
 */
public class SalaryFileCommonSaveOp extends SWCDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CommonSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String validate = operateOption.getVariables().get("op");
        // Any other value of "op", or no value, lets the save proceed normally.
        if (SWCStringUtils.equals("validate", validate)) {
            e.setCancel(true);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[]  dataEntities = e.getDataEntities();
        BizDataHelper helper = new BizDataHelper();
        helper.updateFileInfoInBizDataTab(dataEntities);
    }
}
