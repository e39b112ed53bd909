/*
 * Transfers recurring business data records (hsas_recurbizdata) from their current salary files to
 * the salary files that the same persons hold in a target payroll group, all within the
 * operation's transaction. beginOperationTransaction hands the selected records to dealBizDatas.
 * dealBizDatas resolves target files through a lookup cached in GlobalParam, clones each source
 * into a new record with a fresh identify number, and ends each source the day before the transfer
 * date. updateNewDateBsled then lets BizDataHelper shift the end dates of records already under
 * the target files, and it gathers end-date history rows, modification logs and hpdi payloads into
 * shared lists. doBizDatas persists those lists in one pass and calls the hpdi service last.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.common.utils.BizDataUniqueCodeUtils;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataPayRollGrpTransValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * hsas_recurbizdata 常规业务数据模板，从一个薪资组移动到另外一个
 */
public class RecurBizDataPayRollGrpBsedTransOp extends SWCDataBaseOp {
	
	/**
	 * Used only for date parse failures, which are logged rather than thrown.
	 */
	private static final Log log = LogFactory.getLog(RecurBizDataPayRollGrpBsedTransOp.class);
	/**
	 * Separator between the code prefix and the global id in generated identify numbers, e.g.
	 * HSAS_ followed by the id.
	 */
	private static final char UNDERLINE = '_';
	
	/**
	 * Declares every source field the transfer reads or copies, including the salary file's
	 * person, org and payroll group and the property entry rows with their bizitemprop id and
	 * value; fields not listed here may be absent from the loaded entities.
	 */
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("id");
        args.getFieldKeys().add("salaryfile.id");
        args.getFieldKeys().add("salaryfile.number");
        args.getFieldKeys().add("salaryfile.person.id");
        args.getFieldKeys().add("salaryfile.org.id");
        args.getFieldKeys().add("salaryfile.payrollregion.id");
        args.getFieldKeys().add("salaryfile.payrollgroup.id");
        args.getFieldKeys().add("identifynumber");
        args.getFieldKeys().add("datasources");
        args.getFieldKeys().add("bizdataaccesstpl.id");
        args.getFieldKeys().add("bizitem");
        args.getFieldKeys().add("bizitem.id");
        args.getFieldKeys().add("bizitem.name");
        args.getFieldKeys().add("bizitem.ctrlstrategy");
        args.getFieldKeys().add("bsed");
        args.getFieldKeys().add("bsled");
        args.getFieldKeys().add("currency.id");
        args.getFieldKeys().add("description");
        args.getFieldKeys().add("datavalue");
        args.getFieldKeys().add("employee");
        args.getFieldKeys().add("depemp");
        args.getFieldKeys().add("frequency");
        args.getFieldKeys().add("payrollgroupid");
        args.getFieldKeys().add("salaryadjustrsn");
        args.getFieldKeys().add("action");
        args.getFieldKeys().add("propval");
        args.getFieldKeys().add("recurbizpropentry");// 拷贝子单据，设置识别号，高级数据特征
        args.getFieldKeys().add("recurbizpropentry.bizitemprop.id");
        args.getFieldKeys().add("recurbizpropentry.propdatavalue");
	}
	
	/**
	 * Registers the validator that checks the selected records before the transaction step runs.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new BizDataPayRollGrpTransValidator());
	}
	
	/**
	 * The whole transfer runs here, inside the operation transaction; nothing is written before
	 * this point.
	 */
	@Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		dealBizDatas(e.getDataEntities());
    }
	
	/**
	 * Drives the transfer. It reads the target payroll group and the transfer date from the
	 * operation variables and resolves each person's target salary file. For every source with a
	 * resolvable file, it builds one new record and one end-date reset, then adjusts records
	 * already under the target files and saves everything.
	 */
	private void dealBizDatas(DynamicObject[] dataEntities) {
		Set<Long> personIdSet = new HashSet<>(dataEntities.length);
        List<DynamicObject> bizDataList = new ArrayList<>(dataEntities.length);
        for (DynamicObject bizDataObj : dataEntities) {
        	bizDataList.add(bizDataObj);
            personIdSet.add(bizDataObj.getLong("salaryfile.person.id"));
        }
        // payRollGroupId must be a numeric string because Long.parseLong throws otherwise; an
        // empty or unparseable bsed instead returns early with nothing written.
        Map<String, String> variables = this.getOption().getVariables();
        String payRollGrpIdStr = variables.get("payRollGroupId");
        Long payRollGroupId = Long.parseLong(payRollGrpIdStr);
        String bsedStr = variables.get("bsed");
        if (SWCStringUtils.isEmpty(bsedStr)) {
        	return;
        }
        Date bsed = null;
        try {
			bsed = SWCDateTimeUtils.parseDate(bsedStr);
		} catch (ParseException e) {
			log.error(e.getMessage());
		}
        if (bsed == null) {
        	return;
        }
        BizDataHelper bizDataHelper= new BizDataHelper();
        // Keyed by the person id as a string, each value holds salaryFileId and salaryFileNumber
        // of that person's file in the target group; the map may also hold persons cached by
        // earlier calls.
        Map<String,Map<String, Object>> salaryFileMap = getSalaryFileInfo(personIdSet, payRollGroupId);
        // Sorts sources by effective date ascending, so new records, identify numbers and end-date
        // adjustments are produced in date order; every source needs a non-null bsed here, and
        // equal dates keep their relative order because Collections.sort is stable.
        Collections.sort(bizDataList, new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				Date bsed1 = o1.getDate("bsed");
				Date bsed2 = o2.getDate("bsed");
				if (bsed1.before(bsed2)) {
					return -1;
				} else if (bsed1.after(bsed2)) {
					return 1;
				} else {
					return 0;
				}
			}
		});
        // The business item set takes every source, but the salary file set takes only target
        // files that resolved, so the existing-data query covers target files only.
        Set<Long> salaryFileIdSet = new HashSet<>(bizDataList.size());
        Set<Long> bizItemIdSet = new HashSet<>(bizDataList.size());
        for (DynamicObject bizDataObj : bizDataList) {
        	bizItemIdSet.add(bizDataObj.getLong("bizitem.id"));
        	Long personId = bizDataObj.getLong("salaryfile.person.id");
        	// A source with no person id cannot be matched to a target file; the same check
        	// repeats in the build loop below.
        	if (personId == null || personId == 0) {
        		continue;
        	}
        	Map<String, Object> salaryFileInfo = salaryFileMap.get(String.valueOf(personId));
			if (salaryFileInfo == null) {
				continue;
			}
			// The value is cast to Long, so the lookup helper must store salaryFileId as a Long.
			salaryFileIdSet.add((Long)salaryFileInfo.get("salaryFileId"));
        }
        // Existing recurring data indexed by target salary file id as row and business item id as
        // column; it is used later to shift their end dates around the new records.
        Table<Long, Long, List<DynamicObject>> recurBizData = bizDataHelper.getRecurBizData(salaryFileIdSet, bizItemIdSet);
        List<DynamicObject> needAddBizDataList = new ArrayList<>(bizDataList.size());
        SWCDataServiceHelper recurBizDataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        List<DynamicObject> needSaveBsledRecordList = new ArrayList<>(10);
        SWCDataServiceHelper bsledRecordHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");
        List<BizDataModifyRecEntity> needSaveLogList = new ArrayList<>(dataEntities.length);
        List<Map<String, Object>> updateBizDataList = new ArrayList<>(dataEntities.length);
        // One code per source, index-aligned with the sorted list; with no sources the count is 0,
        // the list is empty and the loop below never runs.
        List<String> bizDataCodeList = getBizDataCodes("HSAS", bizDataList.size());
        long userId = RequestContext.get().getCurrUserId();
        for (int index =0; index < bizDataList.size(); index++) {
        	DynamicObject bizDataObj = bizDataList.get(index);
        	Long personId = bizDataObj.getLong("salaryfile.person.id");
        	if (personId == null || personId == 0) {
        		continue;
        	}
        	Map<String, Object> salaryFileInfo = salaryFileMap.get(String.valueOf(personId));
			if (salaryFileInfo == null) {
				continue;
			}
			Long salaryFileId = (Long) salaryFileInfo.get("salaryFileId");
			if (salaryFileId == null) {
				continue;
			}
			//生成新的业务数据
			String identifyNumber = bizDataCodeList.get(index);
			buildNewBizData(recurBizDataHelper, bizDataObj, needAddBizDataList, variables, salaryFileId, identifyNumber, userId);
			// 重置原业务数据的失效日期
			String salaryFileNumber = (String) salaryFileInfo.get("salaryFileNumber");
			// Called after the new record is built, so its identifyNumber can be named as the
			// operating record in the history row, the log and the hpdi payload.
			resetBizDataBsled(bizDataObj, bsed, needSaveBsledRecordList, identifyNumber , bsledRecordHelper, needSaveLogList, updateBizDataList, salaryFileNumber);
        }
        // Holds the end dates of existing target records before BizDataHelper adjusts them, keyed
        // identifynumber#bizitemId, so history rows and logs can report the prior value.
        Map<String, Date> bizDataBsledDateMap = new HashMap<>(16);
		List<DynamicObject> allUpdateBsledList = new ArrayList<>(10);
		updateNewDateBsled(needAddBizDataList, recurBizData, bizDataBsledDateMap,
				bizDataHelper, bsed, allUpdateBsledList, bsledRecordHelper, needSaveBsledRecordList, needSaveLogList, updateBizDataList);
        // Source records go into the final update whether or not their end date changed.
        doBizDatas(recurBizDataHelper, needAddBizDataList, bizDataList, allUpdateBsledList, needSaveBsledRecordList, bsledRecordHelper,
        		needSaveLogList, updateBizDataList);
	}

	/**
	 * 根据人员和薪资组获取对应的薪资档案信息
	 */
	private Map<String,Map<String, Object>> getSalaryFileInfo(Set<Long> personIdSet, Long payRollGroupId) {
		// Cache kept in GlobalParam under cacheSalaryFileMap and keyed by person id only; the
		// payroll group id is used only when querying persons not yet cached.
		Map<String,Map<String, Object>> cacheSalaryFileMap  = (Map<String, Map<String, Object>>) GlobalParam.get("cacheSalaryFileMap");
        BizDataHelper bizDataHelper= new BizDataHelper();
        // A missing or empty cache queries every person; the result is published to GlobalParam
        // only when the query returned something, so an empty answer leaves the cache unset.
        if (cacheSalaryFileMap == null || cacheSalaryFileMap.size() == 0) {
        	cacheSalaryFileMap = new HashMap<>(personIdSet.size());
        	Map<String, Map<String, Object>> salaryFileMap = bizDataHelper.getSalaryFileIdByPayRollGrpId(personIdSet, payRollGroupId);
			if (salaryFileMap != null && salaryFileMap.size() > 0) {
				cacheSalaryFileMap.putAll(salaryFileMap);
				GlobalParam.set("cacheSalaryFileMap", cacheSalaryFileMap);
			}
        } else {
        	// Only persons missing from the cache are queried. For example, with persons 1, 2 and
        	// 3 requested and 2 cached, the query covers 1 and 3; if all are cached, no query
        	// runs.
        	Set<Long> needQuerySet = new HashSet<>(personIdSet.size());
        	Set<String> cachePersonIdSet = cacheSalaryFileMap.keySet();
        	for(Long personId : personIdSet) {
        		if(!cachePersonIdSet.contains(String.valueOf(personId))) {
        			needQuerySet.add(personId);
        		}
        	}
        	if(needQuerySet.size() == 0) {
        		return cacheSalaryFileMap;
        	}
        	Map<String, Map<String, Object>> salaryFileMap = bizDataHelper.getSalaryFileIdByPayRollGrpId(needQuerySet, payRollGroupId);
    		if (salaryFileMap != null && salaryFileMap.size() > 0) {
    			cacheSalaryFileMap.putAll(salaryFileMap);
    			GlobalParam.set("cacheSalaryFileMap", cacheSalaryFileMap);
    		}
        }
		// Returns the whole cache, which may hold more persons than were requested; callers look
		// entries up by person id.
		return cacheSalaryFileMap;
	}

	/**
	 * For each new record, lets BizDataHelper decide which existing records under the same target
	 * salary file and business item take a new end date. Each adjusted record then becomes a
	 * history row, a modification log and an hpdi payload. A new record for which the helper
	 * reports errors gets no adjustments, but it stays in needAddBizDataList and is still saved.
	 */
	private void updateNewDateBsled(List<DynamicObject> needAddBizDataList,
			Table<Long, Long, List<DynamicObject>> recurBizData,
			Map<String, Date> bizDataBsledDateMap, BizDataHelper bizDataHelper, Date bsed,
			List<DynamicObject> allUpdateBsledList, SWCDataServiceHelper bsledRecordHelper,
			List<DynamicObject> needSaveBsledRecordList, List<BizDataModifyRecEntity> needSaveLogList,
			List<Map<String, Object>> updateBizDataList) {
		for(DynamicObject addBizDataObj: needAddBizDataList) {
			Long bizItemId = addBizDataObj.getLong("bizitem");
			Long salaryFileId = addBizDataObj.getLong("salaryfile");
			// Null when the target file has no prior data for this item; the error check is then
			// skipped, and the helper is still asked for updates.
			List<DynamicObject> dynamicObjects = recurBizData.get(salaryFileId, bizItemId);
			Date bsled = addBizDataObj.getDate("bsled");
			String identifyNum = addBizDataObj.getString("identifynumber");
			// The old end dates must be captured before the helper runs, because the later calls
			// treat the dates on the returned objects as the new values.
			if (dynamicObjects != null && dynamicObjects.size() > 0) {
		    	for (DynamicObject dataObj: dynamicObjects) {
		    		String oldBizDataCode = dataObj.getString("identifynumber");
		        	Long oldBizItemId = dataObj.getLong("bizitem.id");
		        	Date oldBsled = dataObj.getDate("bsled");
		        	if (oldBsled != null) {
		        		bizDataBsledDateMap.put(oldBizDataCode + '#' + oldBizItemId, oldBsled);
		        	}
		        }
				// Checked against the operation's transfer date and the new record's end date,
				// which is null when no bsled variable was given; a non-empty list makes the loop
				// move on without touching that item's existing records.
				List<String> errorIdentifyNumList = bizDataHelper.getUpdateBsledErrorList(bsed, bsled, dynamicObjects,
						identifyNum);
				if (errorIdentifyNumList.size() > 0) {
					continue;// 跳过此条数据，不影响其他数据
				}
			}
			// Called even when no existing list was found; a null or empty result adds nothing.
			List<DynamicObject> needUpdateBsledList = bizDataHelper.dealNeedUpdateBsledData(recurBizData,
					salaryFileId, bizItemId, bsed, bsled);
			if (needUpdateBsledList != null && needUpdateBsledList.size() > 0) {
				allUpdateBsledList.addAll(needUpdateBsledList);
				// These three calls take the new end date from each returned object and the old
				// one from bizDataBsledDateMap.
				List<DynamicObject> bsledUpdateList = dealBsledRecordDatas(identifyNum, needUpdateBsledList,
						bsledRecordHelper, bizDataBsledDateMap);
				needSaveBsledRecordList.addAll(bsledUpdateList);
				bsledChangeLogList(needSaveLogList, needUpdateBsledList, identifyNum, bizDataBsledDateMap);
				bsledChangeSendHpdiList(updateBizDataList, needUpdateBsledList, identifyNum);
			}
		}
	}

	/**
	 * Writes in a fixed order: new records, updated sources, adjusted existing records, end-date
	 * history rows, modification logs, and last the hpdi updateBizData call with all collected
	 * payloads. Each step runs only when its list is non-empty, and the loops just copy the lists
	 * into the arrays the helpers take.
	 */
	private void doBizDatas(SWCDataServiceHelper recurBizDataHelper, List<DynamicObject> needAddBizDataList,
			List<DynamicObject> bizDataList, List<DynamicObject> allUpdateBsledList,
			List<DynamicObject> needSaveBsledRecordList, SWCDataServiceHelper bsledRecordHelper,
			List<BizDataModifyRecEntity> needSaveLogList, List<Map<String, Object>> updateBizDataList) {
		if (needAddBizDataList.size() > 0 ) {
			DynamicObject[] addBizDatas = new DynamicObject[needAddBizDataList.size()];
			for (int index =0; index < needAddBizDataList.size(); index ++) {
				addBizDatas[index] = needAddBizDataList.get(index);
			}
			recurBizDataHelper.save(addBizDatas);
		}
		if (bizDataList.size() > 0 ) {
			DynamicObject[] updateBizDatas = new DynamicObject[bizDataList.size()];
			for (int index =0; index < bizDataList.size(); index ++) {
				updateBizDatas[index] = bizDataList.get(index);
			}
			// Every source entity is updated, including those skipped for lack of a target file,
			// and each carries any end date set by resetBizDataBsled.
			recurBizDataHelper.update(updateBizDatas);
		}
		// Existing target records whose end dates BizDataHelper shifted are written through the
		// same recurring data helper.
		if (allUpdateBsledList.size() > 0) {
			DynamicObject[] updateBsleds = new DynamicObject[allUpdateBsledList.size()];
			for (int index =0; index < allUpdateBsledList.size(); index ++) {
				updateBsleds[index] = allUpdateBsledList.get(index);
			}
			recurBizDataHelper.update(updateBsleds);
		}
		if (needSaveBsledRecordList.size() > 0) {
			DynamicObject[] bsledSaveDatas = new DynamicObject[needSaveBsledRecordList.size()];
			for (int index =0; index < needSaveBsledRecordList.size(); index ++) {
				bsledSaveDatas[index] = needSaveBsledRecordList.get(index);
			}
			bsledRecordHelper.save(bsledSaveDatas);
		}
		if (needSaveLogList.size() > 0) {
			BizDataModifyRecHelper.saveBizDataModifyRec(needSaveLogList);
		}
		// The remote service receives one list of maps in a single call, after all local writes of
		// this method.
		if (updateBizDataList.size() > 0) {
			SWCMServiceUtils.invokeSWCService("hpdi", "IHPDIBizDataService", "updateBizData",
					new Object[] { updateBizDataList });
		}
	}

	/**
	 * Payload for a source record whose end date was reset: bsled is the new end date and
	 * description is the transfer text; modeltype "1" matches the recurring data table code used
	 * in the logs.
	 */
	private void bsledChangeSendHpdi(List<Map<String, Object>> updateBizDataList, DynamicObject bizDataObj,
			String identifyNum, Date newBsled, String description) {
		Map<String, Object> needPushHpdiDataMap = new HashMap<>(16);
		String bizDataCode = bizDataObj.getString("identifynumber");
		needPushHpdiDataMap.put("bizdatacode", bizDataCode);
		needPushHpdiDataMap.put("operatebizdatacode", identifyNum);
		Long oldBizItemId = bizDataObj.getLong("bizitem.id");
		needPushHpdiDataMap.put("bizitem", oldBizItemId);
		Long updateSalaryFileId = bizDataObj.getLong("salaryfile.id");// 数据对应的薪资档案
		needPushHpdiDataMap.put("salaryfile", updateSalaryFileId);
		needPushHpdiDataMap.put("modeltype", "1");
		needPushHpdiDataMap.put("operate", BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode());
		needPushHpdiDataMap.put("bsled", newBsled);
		needPushHpdiDataMap.put("description", description);
		needPushHpdiDataMap.put("modifier", RequestContext.get().getCurrUserId());
		updateBizDataList.add(needPushHpdiDataMap);
	}
	
	
	/**
	 * Builds the same payload as bsledChangeSendHpdi for each adjusted existing record, without a
	 * description and taking bsled from the object's current value.
	 */
	private void bsledChangeSendHpdiList(List<Map<String, Object>> updateBizDataList, List<DynamicObject> needUpdateBsledList, String identifyNum) {
		for (DynamicObject needUpdateObj : needUpdateBsledList) {			
			Map<String, Object> needPushHpdiDataMap = new HashMap<>(16);
			String bizDataCode = needUpdateObj.getString("identifynumber");
			needPushHpdiDataMap.put("bizdatacode", bizDataCode);
			needPushHpdiDataMap.put("operatebizdatacode", identifyNum);
	    	Long oldBizItemId = needUpdateObj.getLong("bizitem.id");
	    	needPushHpdiDataMap.put("bizitem", oldBizItemId );
            Long updateSalaryFileId = needUpdateObj.getLong("salaryfile.id");// 数据对应的薪资档案
            needPushHpdiDataMap.put("salaryfile", updateSalaryFileId);
            needPushHpdiDataMap.put("modeltype", "1");
            needPushHpdiDataMap.put("operate", BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode());
            needPushHpdiDataMap.put("bsled", needUpdateObj.getDate("bsled"));
            needPushHpdiDataMap.put("modifier", RequestContext.get().getCurrUserId());
            updateBizDataList.add(needPushHpdiDataMap);
		}
	}

	/**
	 * Builds one modification log per adjusted record, with before and after dates formatted as
	 * yyyy-MM-dd and left unset when null; for example, a record with no captured prior end date
	 * gets only the after value.
	 */
	private void bsledChangeLogList(List<BizDataModifyRecEntity> needSaveLogList,
			List<DynamicObject> needUpdateBsledList, String identifyNum, Map<String, Date> bizDataBsledDateMap) {
		for (DynamicObject needUpdateObj : needUpdateBsledList) {		
			BizDataModifyRecEntity dataModifyRec = new BizDataModifyRecEntity();
			dataModifyRec.setSalaryFileId(needUpdateObj.getLong("salaryfile.id"));
			String bizDataCode = needUpdateObj.getString("identifynumber");
			dataModifyRec.setBizDataNum(bizDataCode);// 修改业务数据的识别号
			dataModifyRec.setOpBizDataNum(identifyNum);// 操作数据的识别号
			Long bizItemId = needUpdateObj.getLong("bizitem.id");
			dataModifyRec.setBizItemId(bizItemId);// 业务项目
			dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.BSLED.getCode());// 修改字段
			// Absent when the record had no end date before, or when it was not among the records
			// captured for this salary file and item.
			Date beforeBsled = bizDataBsledDateMap.get(bizDataCode + '#' + bizItemId); 
			if (beforeBsled != null) {
				String beforeUpdateBsed = SWCDateTimeUtils.format(beforeBsled, "yyyy-MM-dd");
				dataModifyRec.setBeforeUpdate(beforeUpdateBsed);// 修改前失效日期
			}
			Date afterUpdateBsed = needUpdateObj.getDate("bsled");
			if (afterUpdateBsed != null) {
				String afterUpdateBsedStr = SWCDateTimeUtils.format(afterUpdateBsed, "yyyy-MM-dd");
				dataModifyRec.setAfterUpdate(afterUpdateBsedStr);// 修改后失效日期
			}
			dataModifyRec.setDataSources(needUpdateObj.getString("datasources"));// 数据来源
			dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode());// 操作
			dataModifyRec.setDataId(needUpdateObj.getLong("id"));// 关联id
			dataModifyRec.setModelType("1");// 业务数据表，常规数据表
			needSaveLogList.add(dataModifyRec);
		}
	}

	/**
	 * Builds the history row for one source record with explicit old and new dates; oldBsled is
	 * null when the source had no end date.
	 */
	private DynamicObject dealSingleBsledRecordDatas(String identifyNum, DynamicObject bizDataObj,
			SWCDataServiceHelper bsledRecordHelper, Date oldBsled, Date newBsled) {
		DynamicObject bsledRecordObj = bsledRecordHelper.generateEmptyDynamicObject();
		Long updateSalaryFileId = bizDataObj.getLong("salaryfile.id");
		bsledRecordObj.set("salaryfile", updateSalaryFileId);
		Long oldBizItemId = bizDataObj.getLong("bizitem.id");
		bsledRecordObj.set("bizitem", oldBizItemId);
		String bizDataCode = bizDataObj.getString("identifynumber");
		bsledRecordObj.set("bizdatacode", bizDataCode);
		bsledRecordObj.set("opbizdatacode", identifyNum);
		bsledRecordObj.set("beforebsled", oldBsled);
		bsledRecordObj.set("afterbsled", newBsled);
		bsledRecordObj.set("optype", BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode());
		bsledRecordObj.set("modifier", RequestContext.get().getCurrUserId());
		bsledRecordObj.set("modifytime", new Date());
		return bsledRecordObj;
	}

	/**
	 * Builds history rows for the adjusted existing records; unlike dealSingleBsledRecordDatas,
	 * the old date comes from bizDataBsledDateMap and stays unset when absent.
	 */
	private List<DynamicObject> dealBsledRecordDatas(String identifyNum, List<DynamicObject> needUpdateBsledList,
			SWCDataServiceHelper bsledRecordHelper, Map<String, Date> bizDataBsledDateMap) {
		List<DynamicObject> retList = new ArrayList<>(10);
		for (DynamicObject updateObj : needUpdateBsledList) {
			DynamicObject bsledRecordObj = bsledRecordHelper.generateEmptyDynamicObject();
            Long updateSalaryFileId = updateObj.getLong("salaryfile.id");
            bsledRecordObj.set("salaryfile", updateSalaryFileId);
            Long oldBizItemId = updateObj.getLong("bizitem.id");
            bsledRecordObj.set("bizitem", oldBizItemId);
            String bizDataCode = updateObj.getString("identifynumber");
            bsledRecordObj.set("bizdatacode", bizDataCode);
            bsledRecordObj.set("opbizdatacode", identifyNum);
            Date beforeBsled = bizDataBsledDateMap.get(bizDataCode + '#' + oldBizItemId); 
            if (beforeBsled != null) {
            	bsledRecordObj.set("beforebsled", beforeBsled);
            }
            bsledRecordObj.set("afterbsled", updateObj.getDate("bsled"));
            bsledRecordObj.set("optype", BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode());
            bsledRecordObj.set("modifier", RequestContext.get().getCurrUserId());
            bsledRecordObj.set("modifytime", new Date());
            retList.add(bsledRecordObj);
		}
		return retList;
	}

	/**
	 * 只更新业务数据，因为后面会统一保存
	 */
	private void resetBizDataBsled(DynamicObject bizDataObj, Date bsed, List<DynamicObject> needSaveBsledRecordList,
		String identifyNumber, SWCDataServiceHelper bsledRecordHelper, List<BizDataModifyRecEntity> needSaveLogList,
		List<Map<String, Object>> updateBizDataList, String salaryFileNumber) {
		Date oldBsled = bizDataObj.getDate("bsled");
		// Ends the source the day before the transfer date; for example, a transfer effective on
		// the 10th gives the source an end date on the 9th.
		Date beforeDate = SWCDateTimeUtils.getBeforeDay(bsed);
		// A source with no end date or a later one is cut back; one already ending on or before
		// that day is left as it is and gets no history row, log or payload.
		if (oldBsled == null || oldBsled.after(beforeDate)) {
			bizDataObj.set("bsled", beforeDate);
			DynamicObject bsledUpdateObj = dealSingleBsledRecordDatas(identifyNumber, bizDataObj, bsledRecordHelper, oldBsled, beforeDate);
			needSaveBsledRecordList.add(bsledUpdateObj);
			// The localized text names the transfer date, the target file number and the new
			// record's identify number, and it goes into both the log and the hpdi payload.
			String description = MessageFormat.format(
					ResManager.loadKDString("{0}已转移至新档案{1}，业务数据识别号为{2}。","RecurBizDataPayRollGrpBsedTransOp_0","swc-hsas-opplugin",new Object[0]), SWCDateTimeUtils.format(bsed, "yyyy-MM-dd"), salaryFileNumber,identifyNumber);
			bsledChangeLog(needSaveLogList, bizDataObj, identifyNumber, oldBsled, beforeDate, description);
			bsledChangeSendHpdi(updateBizDataList, bizDataObj, identifyNumber, beforeDate, description);
		}
	}

	/**
	 * Works like bsledChangeLogList but for a single record, with explicit old and new dates and a
	 * description that is set only when non-empty.
	 */
	private void bsledChangeLog(List<BizDataModifyRecEntity> needSaveLogList, DynamicObject bizDataObj,
			String identifyNum, Date oldBsled, Date newBsled, String description) {
		BizDataModifyRecEntity dataModifyRec = new BizDataModifyRecEntity();
		dataModifyRec.setSalaryFileId(bizDataObj.getLong("salaryfile.id"));
		String bizDataCode = bizDataObj.getString("identifynumber");
		dataModifyRec.setBizDataNum(bizDataCode);// 修改业务数据的识别号
		dataModifyRec.setOpBizDataNum(identifyNum);// 操作数据的识别号
		Long bizItemId = bizDataObj.getLong("bizitem.id");
		dataModifyRec.setBizItemId(bizItemId);// 业务项目
		dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.BSLED.getCode());// 修改字段
		if (oldBsled != null) {			
			dataModifyRec.setBeforeUpdate(SWCDateTimeUtils.format(oldBsled, "yyyy-MM-dd"));// 修改前失效日期
		}
		if (newBsled != null) {
			dataModifyRec.setAfterUpdate(SWCDateTimeUtils.format(newBsled, "yyyy-MM-dd"));// 修改后失效日期
		}
		dataModifyRec.setDataSources(bizDataObj.getString("datasources"));// 数据来源
		dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode());//操作
		dataModifyRec.setDataId(bizDataObj.getLong("id"));// 关联id
		dataModifyRec.setModelType("1");// 业务数据表，常规数据表
		if (SWCStringUtils.isNotEmpty(description)) {
			dataModifyRec.setDescription(description);// 修改描述
		}
		needSaveLogList.add(dataModifyRec);
	}

	/**
	 * 根据原常规业务数据生成转移后的新常规业务数据
	 */
	private void buildNewBizData(SWCDataServiceHelper recurBizDataHelper, DynamicObject bizDataObj,
			List<DynamicObject> needAddBizDataList, Map<String, String> variables, Long salaryFileId,
			String identifyNumber, long userId) {
		// Dates are re-read from the variables on each call; a missing bsled leaves the new record
		// open-ended, and a parse failure is logged and leaves that date null.
		String bsedStr = variables.get("bsed");
		String bsledStr = variables.get("bsled");
		Date bsed = null;
		Date bsled= null;
		try {
			bsed = SWCDateTimeUtils.parseDate(bsedStr);
			if (SWCStringUtils.isNotEmpty(bsledStr)) {
				bsled = SWCDateTimeUtils.parseDate(bsledStr);
			}
		} catch (ParseException e) {
			log.error(e.getMessage());
		}
		// 拷贝原数据，并设置薪资档案、业务项目、生效日期、创建人、识别号等
		DynamicObject newBizDataObj = recurBizDataHelper.generateEmptyDynamicObject();
		newBizDataObj.set("identifynumber", identifyNumber);
	    newBizDataObj.set("salaryfile", salaryFileId);
	    Long bizItemId = bizDataObj.getLong("bizitem.id");
        newBizDataObj.set("bizitem", bizItemId);
        newBizDataObj.set("currency", bizDataObj.get("currency.id"));
        newBizDataObj.set("bsed", bsed);// 生效日期
        newBizDataObj.set("bsled", bsled);// 失效日期
        newBizDataObj.set("description", bizDataObj.get("description"));
        newBizDataObj.set("datavalue", bizDataObj.get("datavalue"));
        // datasources, auditstatus and billstatus are set to fixed codes here, while the
        // surrounding business fields are copied from the source.
        newBizDataObj.set("datasources", "1");
        newBizDataObj.set("auditstatus", "C");
        newBizDataObj.set("billstatus", "C");
        newBizDataObj.set("employee", bizDataObj.get("employee"));// 雇佣关系
        newBizDataObj.set("depemp", bizDataObj.get("depemp"));// 任职经历
        newBizDataObj.set("frequency", bizDataObj.get("frequency"));// 发放频率
        newBizDataObj.set("payrollgroupid", bizDataObj.get("payrollgroupid"));
        newBizDataObj.set("creator", userId);
        newBizDataObj.set("modifier", userId);
        // The unique code is derived from the new identify number and the business item id, so it
        // changes with each generated code.
        newBizDataObj.set("bizuniquecode", BizDataUniqueCodeUtils.getBizDataUniqueCode(identifyNumber, bizItemId));
        newBizDataObj.set("salaryadjustrsn", bizDataObj.get("salaryadjustrsn"));
        newBizDataObj.set("action", bizDataObj.get("action"));
        newBizDataObj.set("propval", bizDataObj.get("propval"));
        // Each entry row copies only the property id and its value into a fresh row of the new
        // record's entry collection; other row fields are not carried over.
        DynamicObjectCollection propValEntry = recurBizDataHelper.generateEmptyEntryCollection(bizDataObj,
        		"recurbizpropentry");
        DynamicObjectCollection oldPropColl = bizDataObj.getDynamicObjectCollection("recurbizpropentry");
        for (DynamicObject oldPropObj : oldPropColl) {
        	DynamicObject propValObj = new DynamicObject(propValEntry.getDynamicObjectType());
        	propValObj.set("bizitemprop", oldPropObj.get("bizitemprop.id"));
        	propValObj.set("propdatavalue", oldPropObj.get("propdatavalue"));
        	propValEntry.add(propValObj);
        }
        newBizDataObj.set("recurbizpropentry", propValEntry);
        needAddBizDataList.add(newBizDataObj);
	}
	
	/**
	 * Builds count identify numbers of the form prefix_globalId from platform-generated global
	 * long ids; for example, count 3 with HSAS gives three strings HSAS_ followed by distinct ids.
	 */
	private List<String> getBizDataCodes(String codePrefix, int count) {
        // Returns an empty, immutable list when count is below 1 or the prefix is empty.
        if (count < 1 || SWCStringUtils.isEmpty(codePrefix)) {
            return Collections.emptyList();
        } else if (count == 1) {
            // A single id is fetched on its own, while larger counts use one batch call.
            String globalLongId = String.valueOf(DB.genGlobalLongId());
            StringBuilder bizDataCode = new StringBuilder(codePrefix);
            bizDataCode.append(UNDERLINE).append(globalLongId);
            List<String> results = new ArrayList<>(1);
            results.add(bizDataCode.toString());
            return results;
        }
        long[] globalLongIds = DB.genGlobalLongIds(count);
        List<String> bizDataCodes =
            Arrays.stream(globalLongIds).mapToObj(id -> new StringBuilder(codePrefix).append(UNDERLINE).append(id).toString())
                .collect(Collectors.toList());
        return bizDataCodes;
    }
}
