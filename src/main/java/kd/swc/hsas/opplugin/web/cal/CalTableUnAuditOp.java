/*
 * Reverses the audit of payroll calculation results before the operation transaction runs. It
 * reads an optional comma-separated list of allocated calculation-person ids from the operation
 * options. It then drops the selected records whose business-data generation status is 2. When tax
 * calculation is enabled for the task, it notifies the remote tax service with the remaining ids.
 * Only the remaining entities are passed to HSASCalListService.doUnAudit inside a required
 * transaction. The task, country and pay date come from the first selected record, and a failure
 * in doUnAudit is marked for rollback and rethrown.
 */
package kd.swc.hsas.opplugin.web.cal;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.swc.hsas.business.genbizdata.GenBizDataService;
import kd.swc.hsas.opplugin.validator.cal.CalTableUnAuditValidator;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.enums.TaxDataBizStatusEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 核算结果记录反审核
 */
public class CalTableUnAuditOp extends SWCDataBaseOp {

	private static final Log log = LogFactory.getLog(CalTableUnAuditOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("person");
		fieldKeys.add("calstatus");
		fieldKeys.add("paystatus");
		fieldKeys.add("salaryfile");
		fieldKeys.add("allotstatus");
		fieldKeys.add("caltask");
		fieldKeys.add("onholdstatus");
		fieldKeys.add("taxstatus");
		fieldKeys.add("salarystatus");
		// 人力业务数据生成状态
		fieldKeys.add("bizdatagenstatus");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new CalTableUnAuditValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] checkedDyObjs = e.getDataEntities();
		DynamicObject calPerson = checkedDyObjs[0];
		long taskId = calPerson.getLong("caltask.id");
		// The option holds ids as text: "5,7" becomes the array {"5","7"}, while a missing or
		// empty option leaves the array null, and doUnAudit receives it that way.
		String allotCalPersonIdListStr = this.getOption().getVariableValue("allotCalPersonIdList");
		String[] allotCalPersonIds = null;
		if(SWCStringUtils.isNotEmpty(allotCalPersonIdListStr)) {
			allotCalPersonIds = allotCalPersonIdListStr.split(",");
		}

		HSASCalListService calService = new HSASCalListService();
		Boolean taxCalEnableStatus = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);

		// 按业务数据生成状态筛选可反审核的核算人员
		List<Long> personIdList = new ArrayList<>(checkedDyObjs.length);
		// Starts from every selected id; the invalid ones are removed further down.
		for (DynamicObject checkedDyObj : checkedDyObjs) {
			personIdList.add(checkedDyObj.getLong("id"));
		}
		GenBizDataService service = new GenBizDataService();
		// 业务数据生成状态为2的核算人员视为无效记录
		List<DynamicObject> calPersonObjs = service
				.getCalPersonObjs(personIdList, "47162f66000000ac");
		// If the lookup returns nothing, the method stops here, and neither the tax service nor
		// doUnAudit is called.
		if (SWCListUtils.isEmpty(calPersonObjs))
		{
			return;
		}
		// Collects the ids whose bizdatagenstatus text equals "2"; a selected record missing from
		// the lookup result is never collected here, so it stays in personIdList.
		List<Long> invalidPersonIdList = calPersonObjs.stream().filter(calPersonObj -> SWCStringUtils.equals(calPersonObj.getString("bizdatagenstatus"), "2")).map(calPersonObj -> calPersonObj.getLong("id")).collect(Collectors.toList());

		// Example: with selected ids 1, 2 and 3, where only 2 has status 2, ids 1 and 3 remain,
		// and both the tax call and the unaudit use only those.
		personIdList.removeAll(invalidPersonIdList);
		
		if(taxCalEnableStatus) {
			String langCode = this.getOption().getVariableValue("langCode");
			Long countryId = calPerson.getLong("caltask.country.id");
			Date payDate = calPerson.getDate("caltask.payDate");
			// Sends the filtered ids rather than every selected one, so the tax service is told
			// only about records that are actually unaudited.
			this.callTaxService(personIdList, String.valueOf(countryId), langCode, payDate);
		}
		// Rebuilds the entity list in the original selection order, keeping each entity whose id
		// survived the filtering.
		List<DynamicObject> validPersonObjList = Lists.newArrayListWithExpectedSize(checkedDyObjs.length);
		for (DynamicObject checkedDyObj : checkedDyObjs) {
			long personId = checkedDyObj.getLong("id");
			if (personIdList.contains(personId)) {
				validPersonObjList.add(checkedDyObj);
			}
		}
		// 校验后无效的记录将不会继续执行核算结果反审核动作
		TXHandle txHandle = TX.required();
		try {
			long startTime = System.currentTimeMillis();
			// If every record was filtered out, an empty array is still passed to doUnAudit
			// together with the allocated ids and the tax flag.
			calService.doUnAudit(validPersonObjList.toArray(new DynamicObject[validPersonObjList.size()]),
					allotCalPersonIds, taxCalEnableStatus);
			log.info("{}反审核时修改数据库耗时：{}", RequestContext.get().getTraceId(), (System.currentTimeMillis() - startTime));
		} catch (Exception exception) {
			log.error("unAudit error,", exception);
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
		// Same request shape as in the audit operation except the status, which here is the code
		// of the new state.
		Map<String, Object> param = new HashMap<>();
		// 个税计算来源单据类型
		param.put("srcType", "1");
		// 语言编码
		param.put("langCode", langCode);
		// 发薪日期
		param.put("payDate", payDate);
		// 个税计算业务状态
		param.put("status",TaxDataBizStatusEnum.NEW.getCode());
		// 国家
		param.put("country", countryId);
		// 核算人员表ID
		param.put("data", rows);
		// Calls updateSrcDataStatus of IndividualTaxCalService in the sitcs application and casts
		// the reply to a map.
		return (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitcs",
				"IndividualTaxCalService",
				"updateSrcDataStatus", new Object[]{param});
	}

}
