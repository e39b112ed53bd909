/*
 * Changes the end date (bsled) of business data entries. The transaction first writes a modify
 * record per entity from the still unchanged bsled. It then takes the id list and the new date
 * cached under the page id, writes an adjustment record for each listed entry, sets the new date,
 * modifier and time on that entry, and updates the entities. Listed entries with data source "3"
 * are also sent to the hpdi IHPDIBizDataService.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 业务数据修改结束时间
 */
public class BizDataUpdateBsledOp extends SWCDataBaseOp {

	private final static Log log = LogFactory.getLog(BizDataUpdateBsledOp.class);
	/**
	 * Same cache name as the reject operation; the keys inside it carry the page id.
	 */
	private static final String HSAS_BIZDATA_CACHE_KEY = "hsas_bizdata_cache_key";
	
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // bsled is read as the before value and then overwritten with the cached new date.
        event.getFieldKeys().add("bsed");
        event.getFieldKeys().add("bsled");
        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");
        event.getFieldKeys().add("salaryfile.id");
        event.getFieldKeys().add("bizitem.id");
        event.getFieldKeys().add("datasources");
    }
	
	@Override
    public void beginOperationTransaction(BeginOperationTransactionArgs event) {
        // 保存业务数据操作记录
        saveBizDataModifyRecord(event.getDataEntities());
        // 保存业务数据调整记录日志账表
        saveBizDataBsledRecord(event.getDataEntities());
    }
	
	/**
	 * 保存业务数据操作记录
	 * @param dataEntities
	 */
	private void saveBizDataModifyRecord(DynamicObject[] dataEntities) {
		String descriptionbsled = this.getOption().getVariableValue("descriptionbsled", null);
		String updatebsledStr = this.getOption().getVariableValue("updatebsledStr", null);
		// Without the new date text no modify records are written, but the adjustment step still
		// runs.
		if(updatebsledStr == null) {
			return;
		}
		List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<BizDataModifyRecEntity>(10);
		BizDataModifyRecEntity dataModifyRec = null;
		// Every entity in the operation gets a record with the manual update operate code, whether
		// or not it is in the cached list.
		for(DynamicObject data : dataEntities) {
			
			dataModifyRec = new BizDataModifyRecEntity();
			dataModifyRec.setSalaryFileId(data.getLong("salaryfile.id"));
			dataModifyRec.setBizDataNum(data.getString("identifynumber"));
			dataModifyRec.setBizItemId(data.getLong("bizitem.id"));
			dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.BSLED.getCode());
			Date bsled = data.getDate("bsled");
			// A missing end date is recorded as a single space, otherwise as yyyy-MM-dd text; the
			// after value is the option text as given.
			String beforeUpdateBsled = bsled!=null ? SWCDateTimeUtils.format(bsled, "yyyy-MM-dd") : " ";
			dataModifyRec.setBeforeUpdate(beforeUpdateBsled);
			dataModifyRec.setAfterUpdate(updatebsledStr);
			dataModifyRec.setDescription(descriptionbsled);
			dataModifyRec.setDataSources(data.getString("datasources"));
			dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode());
			dataModifyRec.setDataId(data.getLong("id"));
			dataModifyRec.setModelType("1");
			dataModifyRecs.add(dataModifyRec);
		}
		BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
	}
	
	/**
	 * 保存业务数据调整记录日志账表
	 * @param dataEntities
	 */
	private void saveBizDataBsledRecord(DynamicObject[] dataEntities) {
		String descriptionbsled = this.getOption().getVariableValue("descriptionbsled", null);
		String isRecur = this.getOption().getVariableValue("isRecur");// 是否循环
		String pageId = this.getOption().getVariableValue("pageId");
		
		// 需要更新的数据id
		ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
		// Both the id list and the new end date come from cache keys that end in the page id.
		@SuppressWarnings("unchecked")
		List<Long> updateIdList = appCache.get("updateBsledIdList_" + pageId, List.class);
		// Both keys are removed right after they are read, so each cached value serves one
		// operation.
		Date updateBsled =  appCache.get("updatebsled_" + pageId, Date.class);
		// 清除释放不再使用的缓存空间
		appCache.remove("updateBsledIdList_" + pageId);
		appCache.remove("updatebsled_" + pageId);
		
		// 操作人
		long userId = RequestContext.get().getCurrUserId();
		// 数据调整记录日志账表
		List<DynamicObject> bizDataBsledRecordList = new ArrayList<>(10);
		// 更新业务数据
		List<Map<String, Object>> updateBizDataList = new ArrayList<>(10);
		SWCDataServiceHelper bsledRecordHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");
		for (DynamicObject data : dataEntities) {
			// Only listed entries are changed; beforebsled keeps the old date because it is read
			// before the set below.
			if(updateIdList.contains(data.getLong("id"))) {
				// 生成结束时间调整记录
				DynamicObject bsledRecordObj = bsledRecordHelper.generateEmptyDynamicObject();
				// 薪资档案id
				Long updateSalaryFileId = data.getLong("salaryfile.id");
				bsledRecordObj.set("salaryfile", updateSalaryFileId);
				// 业务项目id
				Long oldBizItemId = data.getLong("bizitem.id");
				bsledRecordObj.set("bizitem", oldBizItemId);
				// 业务数据编号
				String bizDataCode = data.getString("identifynumber");
				bsledRecordObj.set("bizdatacode", bizDataCode);
				// The same code fills both bizdatacode and opbizdatacode.
				bsledRecordObj.set("opbizdatacode", bizDataCode);
				bsledRecordObj.set("beforebsled", data.getDate("bsled"));
				bsledRecordObj.set("afterbsled", updateBsled);
				bsledRecordObj.set("optype", BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode());
				bsledRecordObj.set("modifier", userId);
				// One time value is shared by the adjustment record and the entity, so both show
				// the same modify time.
				Date modifytime = new Date();
				bsledRecordObj.set("modifytime", modifytime);
				bizDataBsledRecordList.add(bsledRecordObj);
				
				// 更新业务数据结束时间,修改人和修改时间
				data.set("bsled", updateBsled);
				data.set("modifier", userId);
				data.set("modifytime", modifytime);
				
				String dataSources = data.getString("datasources");
				// Data source "3" entries also get a map for hpdi with the code, item, file,
				// manual update operate code, new end date, modifier and reason.
				if(SWCStringUtils.equals(dataSources, "3")) {
					Map<String, Object> updateBizDataMap = new HashMap<String, Object>(16);
					updateBizDataMap.put("bizdatacode", bizDataCode);// 业务数据编号
					updateBizDataMap.put("bizitem", oldBizItemId);// 业务项目id
					updateBizDataMap.put("salaryfile", updateSalaryFileId);// 薪资档案
					updateBizDataMap.put("modeltype", "1");
					updateBizDataMap.put("operate", BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode()); // 手动更新
					updateBizDataMap.put("bsled", updateBsled); // 更新后的结束时间
					updateBizDataMap.put("modifier", userId);
					updateBizDataMap.put("description", descriptionbsled);
					updateBizDataList.add(updateBizDataMap);
				}

			}
		}
		
		
		SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
		// For isRecur "Y" the entity name switches to hsas_recurbizdata and any adjustment records
		// are saved; otherwise they are built but not saved.
		if (SWCStringUtils.equals(isRecur, "Y")) {
			bizDataHelper.setEntityName("hsas_recurbizdata");
			if(bizDataBsledRecordList != null && bizDataBsledRecordList.size() > 0) {
				bsledRecordHelper.save(bizDataBsledRecordList.toArray(new DynamicObject[bizDataBsledRecordList.size()]));
			}
		}
		// The whole array is updated, so unlisted entities are written back as loaded.
		bizDataHelper.update(dataEntities);
		
		// The remote call happens only when some listed entry has data source "3"; its result is
		// only logged.
		if(updateBizDataList.size() > 0) {
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hpdi", "IHPDIBizDataService", "updateBizData", new Object[] {updateBizDataList});
			log.info("BizDataUpdateBsledOp IHPDIBizDataService result is:{}", result);
		}
	}
}
