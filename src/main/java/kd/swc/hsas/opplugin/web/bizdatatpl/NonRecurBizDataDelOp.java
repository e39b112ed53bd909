/*
 * Delete operation for non-recurring business data. It loads updatetimes and identifynumber and
 * checks each entity with NonRecurBizDataValidator; the class adds no transaction step of its own.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.opplugin.validator.bizdatatpl.NonRecurBizDataValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 非循环业务数据删除
 */
public class NonRecurBizDataDelOp extends SWCDataBaseOp {

	public final static Log log = LogFactory.getLog(NonRecurBizDataDelOp.class);
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These fields are on the entities when the delete validator runs.
		e.getFieldKeys().add("updatetimes");
		e.getFieldKeys().add("identifynumber");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs event) {

		// 删除校验
		event.addValidator(new NonRecurBizDataValidator());
	}


}
