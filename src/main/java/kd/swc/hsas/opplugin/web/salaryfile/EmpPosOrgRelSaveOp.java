/*
 * Save operation plugin for an employee position and organisation relation. It adds the salary
 * file reference, some of that file's fields and workrole.showname to the loaded fields, and it
 * registers EmpPosOrgRelSaveValidator. Its transaction hook only calls the base class.
 */
package kd.swc.hsas.opplugin.web.salaryfile;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.opplugin.validator.salaryfile.EmpPosOrgRelSaveValidator;

public class EmpPosOrgRelSaveOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(EmpPosOrgRelSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys are added to the base class's list, so the salary file fields and the work
        // role name are loaded on the entities this operation handles.
        e.getFieldKeys().add("salaryfile");
        e.getFieldKeys().add("salaryfile.firstbsed");
        e.getFieldKeys().add("salaryfile.boid");
        e.getFieldKeys().add("workrole.showname");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new EmpPosOrgRelSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

    }

}
