/*
 * Prepares the save of payroll scenes. It loads the fields that the pre-transaction step reads or
 * clears and registers the save validator. Before the transaction it empties the payslip release
 * and view settings when the issue-payslip flag is off. It also empties the rule field and all
 * entry rows when group content is present.
 */
package kd.swc.hsas.opplugin.web.payrollscene;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.opplugin.validator.payrollscene.PayRollSceneSaveValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 算薪场景保存操作插件类
 */
public class PayRollSceneSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields read or cleared in beforeExecuteOperationTransaction must be listed here so they
        // are loaded on the entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("entryentity.attachcondition");
        fieldKeys.add("entryentity.calbordermulbd");
        fieldKeys.add("lssuepayslip");
        fieldKeys.add("releasesalaryslip");
        fieldKeys.add("salaryslipview");
        fieldKeys.add("groupcontent");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PayRollSceneSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty array leaves nothing to change.
        if(dataEntities != null && dataEntities.length > 0) {
            for(DynamicObject payrollSceneInfo : dataEntities) {
                // With the issue-payslip flag off, the release and view settings are set to null,
                // so a scene that issues no payslips is saved without them.
                if(!payrollSceneInfo.getBoolean("lssuepayslip")) {
                    payrollSceneInfo.set("releasesalaryslip", null);
                    payrollSceneInfo.set("salaryslipview", null);
                }

                // The rule field and all entry rows are emptied on save only when the rule groups
                // hold the scene's rules; a scene without group content keeps them.
                if(SWCStringUtils.isNotEmpty(payrollSceneInfo.getString("groupcontent"))) {
                    payrollSceneInfo.set("callistrule", null);
                    DynamicObjectCollection entryColl = payrollSceneInfo.getDynamicObjectCollection("entryentity");
                    // clear() empties the entry collection of the entity being saved rather than a
                    // copy.
                    entryColl.clear();
                }

            }
        }

    }


}
