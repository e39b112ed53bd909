/*
 * Unaudit operation that only loads the fields it needs and adds BizDataValidator; this class
 * defines no transaction step.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 业务数据反审核
 */
public class BizDataUnAuditOp extends SWCDataBaseOp {
	
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // These fields are loaded on the entities before the validator runs.
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("salaryfile.person");
        event.getFieldKeys().add("bizitem");
        event.getFieldKeys().add("usagecount");
        event.getFieldKeys().add("nocounttimes");
        event.getFieldKeys().add("auditstatus");
        event.getFieldKeys().add("identifynumber");
    }
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs event) {

		event.addValidator(new BizDataValidator());
	}
}
