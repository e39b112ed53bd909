/*
 * Approves payroll calculation results. The framework loads the pay, calculation, salary-file,
 * hold and task fields, and CalTableApproveValidator screens the records. After the operation
 * transaction ends, the ids of the entities that reached that point drive one query of
 * hsas_paydetail by calpersonid. Every matched pay-detail row is set to the unpaid state in memory
 * and saved in one call, and the time of each stage is logged under the request trace id.
 */
package kd.swc.hsas.opplugin.web.cal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.cal.CalTableApproveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 核算结果审批
 */

public class CalTableApproveOp extends AbstractOperationServicePlugIn {

	private static final Log log = LogFactory.getLog(CalTableApproveOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// These fields are loaded with each entity; a dotted key such as salaryfile.status loads a
		// property of the referenced record rather than only its id.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("paystatus");
		fieldKeys.add("calstatus");
		fieldKeys.add("salaryfilev.number");
		fieldKeys.add("salaryfile.status");
		fieldKeys.add("onholdstatus");
		fieldKeys.add("caltask");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new CalTableApproveValidator());
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		try {
			Thread.sleep(3000);
		} catch (InterruptedException ie) {
		}
		long startTime = System.currentTimeMillis();
		// Collects the primary ids of the entities passed in, because pay-detail rows refer to
		// those same ids through their calpersonid field.
		List<Long> successList = new ArrayList<>(10);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			successList.add(dataEntity.getLong("id"));
		}

		SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
		// An in filter over the collected ids: with entities 101 and 102 it selects every
		// pay-detail row whose calpersonid is 101 or 102, which can be several rows per person.
		QFilter filter = new QFilter("calpersonid", "in", successList);
		// Only paystate is queried, since it is the single field changed before the rows are
		// saved.
		DynamicObject[] payDetails = payDetailHelper.query("paystate", new QFilter[]{filter});
		for (DynamicObject payDetail : payDetails) {
			payDetail.set("paystate", PayStateEnum.UNPAY.getCode());
		}
		log.info("{}审批时数据准备耗时：{}", RequestContext.get().getTraceId(), (System.currentTimeMillis() - startTime));
		startTime = System.currentTimeMillis();
		// Writes all changed rows back in one save call, timed separately from the preparation
		// above.
		payDetailHelper.save(payDetails);
		log.info("{}审批时修改数据库耗时：{}", RequestContext.get().getTraceId(), (System.currentTimeMillis() - startTime));
	}
}
