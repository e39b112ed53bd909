/*
 * Reverses approval of payroll calculation results at the start of the operation transaction.
 * Records whose pay status is unpaid, prepared for payment or payment failed are handed to
 * CalDetailHelper.unApproveHandlePayDetail. That call returns the pay-detail rows to update and
 * fills a list of calculation-person ids whose pay status must reset. Those rows are updated in
 * hsas_paydetail. Then every entity is set back to the audited calculation status, and the listed
 * ones are also set to the not-created pay status.
 */
package kd.swc.hsas.opplugin.web.cal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.CalDetailHelper;
import kd.swc.hsas.opplugin.validator.cal.CalTableDisApproveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算结果反审批
 */
public class CalTableDisApproveOp extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(CalTableDisApproveOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("paystatus");
		fieldKeys.add("calstatus");
		fieldKeys.add("salaryfilev.number");
		fieldKeys.add("onholdstatus");
		fieldKeys.add("salarystatus");
		fieldKeys.add("calresultid");
		fieldKeys.add("calresultid");
		fieldKeys.add("caltask");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new CalTableDisApproveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		try {
			Thread.sleep(3000);
		} catch (InterruptedException ie) {
		}
		long startTime = System.currentTimeMillis();
		DynamicObject[] entities = e.getDataEntities();
		// Only these three pay states qualify; a record in any other pay state keeps its pay
		// details unchanged, though it still receives the audited status below.
		List<Long> unPayDetailCalPersonIds = new ArrayList<>(entities.length);
		for (DynamicObject calPerson : entities) {
			if (SWCStringUtils.equals(calPerson.getString("paystatus"), PayStateEnum.UNPAY.getCode())
					|| SWCStringUtils.equals(calPerson.getString("paystatus"), PayStateEnum.PREPAREPAY.getCode())
					|| SWCStringUtils.equals(calPerson.getString("paystatus"), PayStateEnum.PAYFAIL.getCode())) {
				unPayDetailCalPersonIds.add(calPerson.getLong("id"));
			}
		}

		// Output list, filled by the helper call below with the ids of records whose pay status
		// must be reset.
		List<Long> updateStatusCalPersons = new ArrayList<>(10);
		List<DynamicObject> updatePayDetails = CalDetailHelper.unApproveHandlePayDetail(unPayDetailCalPersonIds, updateStatusCalPersons, new ArrayList<>());

		SWCDataServiceHelper payDetailDataServiceHelper = new SWCDataServiceHelper("hsas_paydetail");
		// The returned pay-detail rows are written back in one update call before the entities
		// themselves are changed.
		payDetailDataServiceHelper.update(updatePayDetails.toArray(new DynamicObject[0]));

		for (DynamicObject calPerson : entities) {
			// Changes are made to the entities in memory: if this list holds only 101, record 101
			// gets both new states while record 102 only gets the audited calculation status.
			if (updateStatusCalPersons.contains(calPerson.getLong("id"))) {
				calPerson.set("paystatus",PayStateEnum.UNCREATE.getCode());
			}
			calPerson.set("calstatus",CalStateEnum.AUDIT.getCode());
		}
		// The logged time covers the filtering, the helper call, the pay-detail update and the
		// in-memory status changes.
		log.info("{}反审批时修改数据库耗时：{}", RequestContext.get().getTraceId(), (System.currentTimeMillis() - startTime));
	}
}
