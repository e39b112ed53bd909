/*
 * Audits payroll calculation results, building on SWCDataBaseOp and adding CalTableAuditValidator.
 * Before the operation transaction runs, it reads the task of the first selected record. When
 * individual-tax calculation is enabled for that task, it first tells the remote tax service to
 * move the source records to the export status. The audit itself is then delegated to
 * HSASCalListService.doAudit inside a required transaction, which is marked for rollback and
 * rethrown on any exception.
 */
package kd.swc.hsas.opplugin.web.cal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.service.HSASCalListService;
import kd.swc.hsas.opplugin.validator.cal.CalTableAuditValidator;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.enums.TaxDataBizStatusEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 核算结果审核
 */
public class CalTableAuditOp extends SWCDataBaseOp {

	private static final Log log = LogFactory.getLog(CalTableAuditOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("calstatus");
		fieldKeys.add("paystatus");
		fieldKeys.add("salaryfile");
		fieldKeys.add("caltask");
		fieldKeys.add("onholdstatus");
		fieldKeys.add("taxstatus");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new CalTableAuditValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] checkedDyObjs = e.getDataEntities();
		// Task, country and pay date are all read from this first record, so the selected records
		// are treated as belonging to one calculation task.
		DynamicObject calPerson = checkedDyObjs[0];
		long taskId = calPerson.getLong("caltask.id");
		// This flag decides both whether the tax service is called below and how doAudit treats
		// the records.
		Boolean taxCalEnableStatus = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);

		HSASCalListService calService = new HSASCalListService();
		if(taxCalEnableStatus) {
			List<Long> rows = new ArrayList<>(10);
			for(DynamicObject checkedDyObj : checkedDyObjs) {
				rows.add(checkedDyObj.getLong("id"));
			}
			String langCode = this.getOption().getVariableValue("langCode");
			Long countryId = calPerson.getLong("caltask.country.id");
			Date payDate = calPerson.getDate("caltask.payDate");
			// Every selected id is sent, and the call happens before TX.required opens the local
			// transaction handle.
			this.callTaxService(rows, String.valueOf(countryId), langCode, payDate);
		}

		TXHandle txHandle = TX.required();
		try {
			long startTime = System.currentTimeMillis();
			// On failure the handle is marked for rollback and the exception is rethrown, so the
			// caller still sees the error; close runs on every path through the finally block.
			calService.doAudit(checkedDyObjs, taxCalEnableStatus);
			log.info("{}审核时修改数据库耗时：{}", RequestContext.get().getTraceId(), (System.currentTimeMillis() - startTime));
		} catch (Exception exception) {
			log.error("audit error,", exception);
			txHandle.markRollback();
			throw exception;
		} finally {
			txHandle.close();
		}

	}

	/**
	 * 调用服务，修改个税计算单状态
	 */
	private Map<String,Object> callTaxService(List<Long> rows, String countryId, String langCode, Date payDate){
		// Builds the request for the remote updateSrcDataStatus call: source type 1, the code of
		// the export status, and the country id passed as a string.
		Map<String, Object> param = new HashMap<>(5);
		// 个税计算来源单据类型
		param.put("srcType", "1");
		// 语言编码
		param.put("langCode", langCode);
		// 发薪日期
		param.put("payDate", payDate);
		// 个税计算业务状态
		param.put("status",TaxDataBizStatusEnum.EXPORT.getCode());
		// 国家
		param.put("country", countryId);
		// 核算人员表ID
		param.put("data", rows);
		// Calls IndividualTaxCalService in the sitcs application through the micro-service helper
		// and casts the reply to a map.
		return (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitcs",
				"IndividualTaxCalService",
				"updateSrcDataStatus", new Object[]{param});
	}

}
