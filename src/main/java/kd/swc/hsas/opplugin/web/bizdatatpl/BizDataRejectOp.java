/*
 * Rejects business data entries. After BizDataValidator runs, the transaction reads the id list
 * that was cached under the page id and marks the listed entries as rejected. It then writes one
 * modify record for each entity. For recurring data, end dates are first restored through
 * BizDataRecoverBsledService, keyed by identify numbers read back from hsas_recurbizdata. Entries
 * whose data source is "3" are also pushed to the hpdi IHPDIBizDataService. The operation option
 * supplies opreason, isRecur and pageId, and the reject work runs only for the operation key
 * donothing_reject.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.business.bizdata.service.BizDataRecoverBsledService;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataRecordAuditStateEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 业务数据驳回
 */
public class BizDataRejectOp extends SWCDataBaseOp {

	/**
	 * Name of the app cache this operation reads; the key inside it is built from the page id.
	 */
	private static final String HSAS_BIZDATA_CACHE_KEY = "hsas_bizdata_cache_key";
	private final static Log log = LogFactory.getLog(BizDataRejectOp.class);
	
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // These fields are loaded on the entities before the validator runs, so the reject step,
        // the hpdi params and the modify records can read and update them.
        event.getFieldKeys().add("auditstatus");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("usagecount");
        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("opreason");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");
        event.getFieldKeys().add("bizitem.id");
        event.getFieldKeys().add("salaryfile.id");
        event.getFieldKeys().add("bsled");  
    }
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs event) {
		event.addValidator(new BizDataValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs event) {
		
		// 驳回业务数据
		doBizDataRejectOp(event);
		// 业务数据操作记录
		saveBizDataModifyRecord(event.getDataEntities());
	}
	
	/**
	 * 驳回业务数据
	 * </br>缓存中记录的单据，修改其“审核状态”为“驳回”，“操作说明”为填写的操作说明，“修改人”，“修改时间”
	 * @param event
	 */
	private void doBizDataRejectOp(BeginOperationTransactionArgs event) {
		String operationKey = event.getOperationKey();
		DynamicObject[] dataEntities = event.getDataEntities();
		String opreason = this.getOption().getVariableValue("opreason");
		String isRecur = this.getOption().getVariableValue("isRecur");// 是否循环
		
		String pageId = this.getOption().getVariableValue("pageId");
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
        @SuppressWarnings("unchecked")
		List<Long> rejectIdList = appCache.get("rejectIdList_" + pageId, List.class);
        // 清除释放不再使用的缓存空间
        appCache.remove("rejectIdList_" + pageId);
		
		// 修改人和修改时间
		long userId = RequestContext.get().getCurrUserId();
		// One Date is shared by every rejected entry and by the recover service, so their modify
		// times match.
		Date date = new Date();
		// 自定义按钮
		if (SWCStringUtils.equals("donothing_reject", operationKey)) {
			// 循环型业务数据，恢复结束日期
			if (SWCStringUtils.equals(isRecur, "Y")) {
				// This runs before the entries are updated and only when isRecur is exactly "Y";
				// it passes the same time and reason.
				recurbizDataExecuteEvent(rejectIdList, date, opreason);
			}

			// 更新业务数据
			bizDataRejectExecuteEvent(rejectIdList, dataEntities, opreason, userId, date, isRecur);
		}
	}
	
	/**
	 * Turns the rejected ids into identify numbers and hands them to the recover service with the
	 * reject operate code. It returns without calling the service when no recurring row matches
	 * the ids.
	 */
	private void recurbizDataExecuteEvent(List<Long> rejectIdList, Date modifyTime, String opreason) {
		SWCDataServiceHelper recurBizHelper = new SWCDataServiceHelper("hsas_recurbizdata");
		
		QFilter filter = new QFilter("id", "in", rejectIdList);
		DynamicObject[] queryDatas = recurBizHelper.query("identifynumber", new QFilter[] { filter });
		if(queryDatas == null || queryDatas.length == 0){
			return;
		}
		
		List<String> bizDataCodeList = new ArrayList<>(queryDatas.length);
		for (DynamicObject queryData : queryDatas) {
			bizDataCodeList.add(queryData.getString("identifynumber"));
		}
		BizDataRecoverBsledService recoverService = new BizDataRecoverBsledService();
		recoverService.recoverBsledDatas(bizDataCodeList, BizDataOperateEnum.OPERATE_REJECT.getCode(), modifyTime, opreason);
	}
	
	/**
	 * 驳回业务数据事件
	 * @param rejectIdList
	 * @param dataEntities
	 * @param opreason
	 * @param userId
	 * @param date
	 * @param isRecur
	 */
	private void bizDataRejectExecuteEvent(List<Long> rejectIdList,
			DynamicObject[] dataEntities, String opreason, long userId,
			Date date, String isRecur) {
		
		// Entities are changed in place; only those whose id is in the cached list get status R,
		// the reason, the modifier and the time. Example: with three entities, two of them listed
		// and one of those with data source "3", two are set to R and one param map is built.
		List<Map<String, Object>> paramList = new ArrayList<>(dataEntities.length);
		
		for(DynamicObject data : dataEntities) {
			if(rejectIdList.contains(data.getLong("id"))) {
				data.set("auditstatus", "R");
				data.set("opreason", opreason);
				data.set("modifier", userId);
				data.set("modifytime", date);
				
				String dataSources = data.getString("datasources");
				// Only data source "3" entries are reported to hpdi. Each map carries the code,
				// item, file, model type "1", the reject operate code and the salary reject
				// status.
				if(SWCStringUtils.equals(dataSources, "3")) {
					Map<String, Object> paramMap = new HashMap<String, Object>(16);
            		paramMap.put("bizdatacode", data.getString("identifynumber"));// 业务数据编号
                    paramMap.put("bizitem", data.getLong("bizitem.id"));// 业务项目id
                    paramMap.put("salaryfile", data.getLong("salaryfile.id"));// 薪资档案
                    paramMap.put("modeltype", "1");
                    paramMap.put("operate", BizDataOperateEnum.OPERATE_REJECT.getCode()); // 驳回
                    paramMap.put("status", BizDataStatusEnum.SALARY_REJECT.getCode()); // 驳回状态
                    paramMap.put("description", opreason); // 操作原因
                    paramMap.put("modifier", userId);
                    paramList.add(paramMap);
				}
			}
		}
		
		// The whole entity array is updated, listed or not: in the recurring table when isRecur is
		// "Y", and in the non-recurring one otherwise.
		SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
		if (SWCStringUtils.equals(isRecur, "Y")) {
			bizDataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
		}
		bizDataHelper.update(dataEntities);
		
		// The remote call is skipped when no listed entry has data source "3"; its result is only
		// logged.
		if(paramList.size() > 0) {
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hpdi", "IHPDIBizDataService", "updateBizData", new Object[] {paramList});
			log.info("IHPDIBizDataService updateBizData is:{}", result);
		}
	}
	
	/**
	 * 保存业务数据操作记录
	 * @param dataEntities
	 */
	private void saveBizDataModifyRecord(DynamicObject[] dataEntities) {
		
		// The reason defaults to a single space when the option is absent.
		String description = this.getOption().getVariableValue("opreason", " ");
		List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<BizDataModifyRecEntity>(10);
		BizDataModifyRecEntity dataModifyRec = null;
		// Each record logs the audit state moving from audit to reject under model type "1", with
		// the entity's own file, code, item and data source.
		for(DynamicObject data : dataEntities) {
			
			dataModifyRec = new BizDataModifyRecEntity();
			dataModifyRec.setSalaryFileId(data.getLong("salaryfile.id"));
			dataModifyRec.setBizDataNum(data.getString("identifynumber"));
			dataModifyRec.setBizItemId(data.getLong("bizitem.id"));
			dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.AUDITSTATUS.getCode());
			dataModifyRec.setBeforeUpdate(BizDataRecordAuditStateEnum.AUDIT.getDesc());
			dataModifyRec.setAfterUpdate(BizDataRecordAuditStateEnum.REJECT.getDesc());
			dataModifyRec.setDescription(description);
			dataModifyRec.setDataSources(data.getString("datasources"));
			dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_REJECT.getCode());
			dataModifyRec.setDataId(data.getLong("id"));
			dataModifyRec.setModelType("1");
			dataModifyRecs.add(dataModifyRec);
		}
		BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
	}
}
