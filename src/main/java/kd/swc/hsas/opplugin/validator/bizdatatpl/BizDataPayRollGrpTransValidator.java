/*
 * Checks a request to move business data records to a target payroll group and adds a fatal
 * message to each record that cannot be moved. The person IDs and, outside the record page, the
 * business item IDs of all records are collected first. The target group ID comes from the option
 * variables, and salary files of those persons in that group are loaded through a map shared in
 * GlobalParam. Each record then passes, in order, a group-change check, an audited-salary-file
 * check and a business-item availability check. Records that pass every check get a date-overlap
 * check, but only on the recurring data page.
 */
package kd.swc.hsas.opplugin.validator.bizdatatpl;

import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.bizdata.transversetable.BizDataRecordListHelper;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 业务数据薪酬核算组转移校验器
 */
public class BizDataPayRollGrpTransValidator extends SWCDataBaseValidator {
	
	private static final Log log = LogFactory.getLog(BizDataPayRollGrpTransValidator.class);

	@Override
    public void validate() {
        final String operateKey = this.getOperateKey();
        final ExtendedDataEntity[] dataEntities = getDataEntities();
        // Only these three operation keys run the checks; any other key returns without adding
        // messages.
        switch (operateKey) {
        case "donothing_grptrans":
        case "donothing_directtrans":
        case "donothing_bsedtrans":
        	payRollGrpTransValidator(dataEntities);
            break;
        default:
            break;
        }
    }

	private void payRollGrpTransValidator(final ExtendedDataEntity[] dataEntities) {
		// The entity key picks the mode: on hsas_bizdatarecord item availability is judged for the
		// whole item group, and on every other page it is judged per record.
		String pageName = this.getEntityKey();
		// 在非业务数据页面
		boolean isNonBizPage = true;
		if (SWCStringUtils.equals(pageName, "hsas_bizdatarecord")) {
			isNonBizPage = false;
		}

		// 组织人员id及业务项目id
	    Set<Long> personIdSet = new HashSet<>(dataEntities.length);
	    Set<Long> bizItemIdSet = new HashSet<>(dataEntities.length);
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject data = dataEntity.getDataEntity();
            // Person IDs are needed in both modes; a record's own item ID is collected only
            // outside the record page, because there the item group supplies the items.
            personIdSet.add(data.getLong("salaryfile.person.id"));
            if (isNonBizPage) {
            	bizItemIdSet.add(data.getLong("bizitem.id"));
            }
        }

        Map<String, String> variables = this.getOption().getVariables();
		String payRollGrpIdStr = variables.get("payRollGroupId");
        // 目标薪酬组ID
		if (SWCStringUtils.isEmpty(payRollGrpIdStr)) {
			// With no target group variable nothing is checked and no record gets a message.
			return;
		}
		// A non-numeric variable makes Long.parseLong throw NumberFormatException, which ends
		// validation here.
		Long payRollGroupId = Long.parseLong(payRollGrpIdStr);
		
		// 获取对应目的薪酬核算组下的薪资档案
		BizDataHelper bizDataHelper = new BizDataHelper();
		long startTime = System.currentTimeMillis();
		// The returned map is keyed by person ID as a string. Each value carries at least
		// "salaryFileId" and "status", which later checks read.
		Map<String, Map<String, Object>> salaryFileMap = this.getSalaryFileInfo(personIdSet, payRollGroupId);
		long endTime = System.currentTimeMillis();
		log.info("BizDataPayRollGrpTransValidator getSalaryFileIdByPayRollGrpId use time:{}", endTime - startTime);
		
		// 获取目的薪酬组信息
        startTime = System.currentTimeMillis();
        Map<String, Object> payRollGroupInfo = bizDataHelper.getPayRollGroupOrgId(payRollGroupId);
        endTime = System.currentTimeMillis();
        log.info("BizDataPayRollGrpTransValidator getPayRollGroupOrgId use time:{}", endTime - startTime);
        // The value stored under "payRollGroupId" is used as the organization for item
        // availability queries. If it is null, checkHasBuPerm rejects every record on non-record
        // pages.
        Long payRollGroupOrgId = (Long)payRollGroupInfo.get("payRollGroupId");
        String payRollGroupOrgName = (String)payRollGroupInfo.get("payRollGroupName");
        
        // 获取具有薪酬核算组权限的业务项目
        Map<Long, Boolean> bizItemHasPerm = new HashMap<Long, Boolean>(dataEntities.length);
        String bizItemGroupId = variables.get("bizItemGroupId");
        BizDataRecordListHelper bizDataRecordListHelper = new BizDataRecordListHelper();
        DynamicObject bizItemGroupDetailObj = null;
        if (SWCStringUtils.isNotEmpty(bizItemGroupId)) {
            // 根据业务项目组id，获取对应的业务项目明细
        	bizItemGroupDetailObj = bizDataRecordListHelper.getBizItemInfoByBizItemGroupId(Long.parseLong(bizItemGroupId));
        }
        
        // Collects the IDs of items in the item group that count as available. These are
        // control-strategy "5" items plus whatever the organization query returns.
        Set<Long> hasPermBizItemIdSet = new HashSet<Long>(16);
        if (bizItemGroupDetailObj != null) {
        	DynamicObjectCollection bizItemColl = bizItemGroupDetailObj.getDynamicObjectCollection("entryentity");
        	if (bizItemColl != null && bizItemColl.size() > 0) {
        		// Strategy "5" items skip the query. All other group items are merged into
        		// bizItemIdSet, which outside the record page already holds the records' own
        		// items, so one query covers both.
        		for (DynamicObject bizItemEntryObj : bizItemColl) {
        			// 默认业务项目明细实体code为bizitem
        			DynamicObject bizItemObj = bizItemEntryObj.getDynamicObject("bizitem");
        			String ctrlstrategy = bizItemObj.getString("ctrlstrategy");
        			Long bizItemId = bizItemObj.getLong("id");
        			// 管控策略为5时直接视为有权限，不走通用的权限控制
        			if (SWCStringUtils.equals(ctrlstrategy, "5")) {
        				hasPermBizItemIdSet.add(bizItemId);
        				continue;
        			}
        			bizItemIdSet.add(bizItemId);        			
        		}
        		// For example, group items 11 (strategy "5") and 12 give hasPerm {11}, and then 12
        		// only if the query returns it. If every item is strategy "5", no query runs.
        		if (bizItemIdSet.size() > 0) {
            		// 查询在发薪管理组织下可用的业务项目
                	startTime = System.currentTimeMillis();
                	Set<Long> queryBizItemIdSet = SWCPermissionServiceHelper.queryBaseDataUseOrgSet("hsbs_bizitem", payRollGroupOrgId, bizItemIdSet);
                	endTime = System.currentTimeMillis();
                	log.info("BizDataPayRollGrpTransValidator queryBaseDataUseOrgSet use time:{}", endTime - startTime);
                	if (queryBizItemIdSet != null && queryBizItemIdSet.size() > 0) {
                		hasPermBizItemIdSet.addAll(queryBizItemIdSet);
                	}
        		}
        	}
        }
        
        String errorBizItemStr = null;
        // Computed once for the record page, so every record there shares the same outcome.
        if (!isNonBizPage) {
        	// 如果在业务数据记录页面，则需要做校验，是否都具有薪酬核算组的权限，一个没有都不能操作
        	errorBizItemStr = bizDataRecordBuCheck(hasPermBizItemIdSet, bizItemGroupDetailObj);
        }
        // Holds records that pass all three checks in order. The first failed check adds one
        // message and skips the rest, so each record gets at most one message in this loop.
        List<ExtendedDataEntity> firstCheckSucList = new ArrayList<>(dataEntities.length);
        
        for (final ExtendedDataEntity dataEntity : dataEntities) {
        	// The helper returns false when the group would not change, so a true result means a
        	// transfer is needed.
        	if (!this.checkSamePayRollGroup(dataEntity, payRollGroupId)) {
        		String errorMsg = ResManager.loadKDString("{0}：薪资核算组无变化，无需转移。", "BizDataPayRollGrpTransValidator_2", "swc-hsas-opplugin", new Object[0]);
				String bizDataCode = dataEntity.getDataEntity().getString("identifynumber");
				this.addMessage(dataEntity, MessageFormat.format(errorMsg, bizDataCode), ErrorLevel.FatalError);
        		continue;
        	}
        	
        	boolean haveAudit = this.checkHaveAuditSalaryFile(dataEntity, salaryFileMap);
        	if (!haveAudit) {
        		String errorMsg = ResManager.loadKDString("{0}：人员在指定薪资核算组下无已审核的薪资档案。", "BizDataPayRollGrpTransValidator_1", "swc-hsas-opplugin", new Object[0]);
				String bizDataCode = dataEntity.getDataEntity().getString("identifynumber");
				this.addMessage(dataEntity, MessageFormat.format(errorMsg, bizDataCode), ErrorLevel.FatalError);
				continue;
        	}
        	
        	if (isNonBizPage) {
        		// bizItemIdSet here may also contain item-group IDs. Only the record's own item
        		// decides the result.
        		boolean hasBuPerm = this.checkHasBuPerm(dataEntity, payRollGroupOrgId, bizItemIdSet, bizItemHasPerm);
                if (!hasBuPerm) {
                	String errorMsg = ResManager.loadKDString("{0}：业务项目“{1}”在转移后算发薪管理组织【{2}】下不可用。", "BizDataPayRollGrpTransValidator_3", "swc-hsas-opplugin", new Object[0]);
                	String bizDataCode = dataEntity.getDataEntity().getString("identifynumber");
					String bizItemName = dataEntity.getDataEntity().getString("bizitem.name");
					this.addMessage(dataEntity, MessageFormat.format(errorMsg, bizDataCode, bizItemName, payRollGroupOrgName), ErrorLevel.FatalError);
					continue;
                }
        	} else {
        		// 业务数据记录，则对应的业务项目都需要有权限
        		if (SWCStringUtils.isNotEmpty(errorBizItemStr)) {
        			String errorMsg = ResManager.loadKDString("{0}：业务项目“{1}”在转移后算发薪管理组织【{2}】下不可用。", "BizDataPayRollGrpTransValidator_3", "swc-hsas-opplugin", new Object[0]);
                	String bizDataCode = dataEntity.getDataEntity().getString("identifynumber");
					this.addMessage(dataEntity, MessageFormat.format(errorMsg, bizDataCode, errorBizItemStr, payRollGroupOrgName), ErrorLevel.FatalError);
					continue;
        		}
        	}
        	firstCheckSucList.add(dataEntity);
        }
        
        // 多次发放的业务项目，要根据生效日期做排序，检查在修改生效日期后，相对于各自所在发薪档案下业务是否连续
        if (firstCheckSucList.size() > 0) {
        	// The overlap check runs only for the recurring data page. The bsed and bsled
        	// variables are optional new dates for the moved data.
        	if (SWCStringUtils.equals(pageName, "hsas_recurbizdata")) {
        		// 只针对多次发放的业务项目，处理一下
        		String bsedStr = variables.get("bsed");
        		if (SWCStringUtils.isEmpty(bsedStr)) {
        			// 没有调整生效日期，则根据自己的生效日期进行校验
        			this.recurBizDataBsedCheck(firstCheckSucList, salaryFileMap, null, null);
        		} else {
        			String bsledStr = variables.get("bsled");
        			try {
        				// If either date fails to parse, the overlap check is skipped entirely and
        				// no message is added.
        				Date bsed = SWCDateTimeUtils.parseDate(bsedStr);
        				if (SWCStringUtils.isEmpty(bsledStr)) {
        					this.recurBizDataBsedCheck(firstCheckSucList, salaryFileMap, bsed, null);
        				} else {
        					Date bsled = SWCDateTimeUtils.parseDate(bsledStr);
        					this.recurBizDataBsedCheck(firstCheckSucList, salaryFileMap, bsed, bsled);	
        				}
					} catch (ParseException e) {
						log.info("BizDataPayRollGrpTransValidator besd and bsled parse fail");
					}
        		}
        	}
        }
	}

	/**
	 * Description: 根据人员ID，返回对应的薪资档案等信息
	 *
	 * @param personIdSet 人员id集
	 * @param payRollGroupId 目的薪酬核算组
	 * @return Map
	 */
	private Map<String, Map<String, Object>> getSalaryFileInfo(Set<Long> personIdSet, Long payRollGroupId) {
		// 获取对应目的薪酬核算组下的薪资档案
		Map<String, Map<String, Object>> cacheSalaryFileMap = (Map<String, Map<String, Object>>)GlobalParam.get("cacheSalaryFileMap");
		// 先从缓存中获取薪资档案信息，再从查询
		BizDataHelper bizDataHelper = new BizDataHelper();
		// Persons already in the shared GlobalParam map are not queried again. The lookup is by
		// person ID string alone.
		Map<String, Map<String, Object>> salaryFileMap;
		// With an empty or absent cache, all persons are queried. The result is stored only if it
		// is non-empty; otherwise an empty map is returned.
		if (cacheSalaryFileMap == null || cacheSalaryFileMap.size() == 0) {
			cacheSalaryFileMap = new HashMap<String, Map<String, Object>>(personIdSet.size());
			salaryFileMap = bizDataHelper.getSalaryFileIdByPayRollGrpId(personIdSet, payRollGroupId);
			if (salaryFileMap != null && salaryFileMap.size() > 0) {
				cacheSalaryFileMap.putAll(salaryFileMap);
				GlobalParam.set("cacheSalaryFileMap", cacheSalaryFileMap);
			}
			return cacheSalaryFileMap;
		}
		
		Set<Long> needQuerySet = new HashSet<Long>(personIdSet.size());
		Set<String> cachePersonIdSet = cacheSalaryFileMap.keySet();
		for (Long personId : personIdSet) {
			// Converting the Long to a string matches the key format of the cached map.
			if (!cachePersonIdSet.contains(String.valueOf(personId))) {
				// 不在之前的缓存中，需要从数据库中查询
				needQuerySet.add(personId);
			}
		}
		if (needQuerySet.size() == 0) {
			return cacheSalaryFileMap;
		}
		// Only persons missing from the cache are queried, and their results are merged into the
		// same shared map object before it is stored again.
		salaryFileMap = bizDataHelper.getSalaryFileIdByPayRollGrpId(needQuerySet, payRollGroupId);
		if (salaryFileMap != null && salaryFileMap.size() > 0) {
			cacheSalaryFileMap.putAll(salaryFileMap);
			GlobalParam.set("cacheSalaryFileMap", cacheSalaryFileMap);
		}
		return cacheSalaryFileMap;
	}

	/**
	 * Description: 多次发放业务数据生效日期 校验
	 *
	 * @param firstCheckSucList
	 *            校验成功的集合
	 * @param salaryFileMap 薪资档案信息
	 * @param transBsed 转移后生效日期
	 * @param transBsled 转移后失效日期
	 */
	private void recurBizDataBsedCheck(List<ExtendedDataEntity> firstCheckSucList,
			Map<String, Map<String, Object>> salaryFileMap, Date transBsed, Date transBsled) {
		// 对生效日期进行排序
		Collections.sort(firstCheckSucList,new Comparator<ExtendedDataEntity>() {
			// Sorts ascending by effective date. The list is sorted in place, so messages are
			// added in effective-date order.
			public int compare(ExtendedDataEntity o1,ExtendedDataEntity o2){
				Date bsed1 = o1.getDataEntity().getDate("bsed");
				Date bsed2 = o2.getDataEntity().getDate("bsed");
				if (bsed1.before(bsed2)) {
					return -1;
				} else if (bsed1.after(bsed2)) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		
		// 构造要查询的薪资档案id、业务项目Id
		Set<Long> salaryFileIdSet = new HashSet<Long>(firstCheckSucList.size());
		Set<Long> bizItemIdSet = new HashSet<Long>(firstCheckSucList.size());
		for (ExtendedDataEntity dataEntity : firstCheckSucList) {
            final DynamicObject bizDataObj = dataEntity.getDataEntity();
            bizItemIdSet.add(bizDataObj.getLong("bizitem.id"));
            final Long personId = bizDataObj.getLong("salaryfile.person.id");
            // Records with a null or zero person, or with no salary file in the target group, add
            // no salary file ID. Their item ID is still included.
            if (personId != null && personId != 0L) {
            	Map<String, Object> salaryFileInfo = salaryFileMap.get(String.valueOf(personId));
    			if (salaryFileInfo == null) {
    				continue;
    			}
    			salaryFileIdSet.add((Long)salaryFileInfo.get("salaryFileId"));
            }
        }

		// 如果有修改生效日期的操作，检查修改生效时间操作
		if (transBsed != null) {
			for (ExtendedDataEntity dataEntity : firstCheckSucList) {
	            final DynamicObject bizDataObj = dataEntity.getDataEntity();
	            Date bsed = bizDataObj.getDate("bsed");
	            String identifyNum = bizDataObj.getString("identifynumber");
	            // The new effective date must be strictly later than each record's own date, so a
	            // new date on the same instant fails.
	            if (!transBsed.after(bsed)) {
	            	// 转移后生效日期没有大于原数据生效日期,提示“生效日期”需大于原业务数据生效日期，请检查
	            	String errorMsg = ResManager.loadKDString("{0}：“生效日期”需大于原业务数据生效日期，请检查。",
							"BizDataPayRollGrpTransValidator_5", "swc-hsas-opplugin", new Object[0]);
	                // There is no continue here, so the record still goes through the overlap
	                // check below and can receive a second message.
	                this.addMessage(dataEntity, MessageFormat.format(errorMsg, identifyNum), ErrorLevel.FatalError);
	            }
	        }
		}
		
		// 根据薪资档案id，以及业务Id，查询到对应的业务数据
		BizDataHelper bizDataHelper = new BizDataHelper();
		// Rows are salary file IDs and columns are item IDs. Each cell holds the existing
		// recurring data for that pair.
		Table<Long, Long, List<DynamicObject>> recurBizData = bizDataHelper.getRecurBizData(salaryFileIdSet, bizItemIdSet);
		// Without existing data there is nothing to overlap, so no overlap messages are added.
		if (recurBizData == null || recurBizData.size() == 0) {
			return;
		}

		// 循环校验业务生效日期的可用性, 如果转移时，修改了生效日期，则以修改之后的为准
		for (ExtendedDataEntity dataEntity : firstCheckSucList) {
            final DynamicObject bizDataObj = dataEntity.getDataEntity();
            Long bizItemId = bizDataObj.getLong("bizitem.id");
            Long personId = bizDataObj.getLong("salaryfile.person.id");
            Map<String, Object> salaryFileInfo = salaryFileMap.get(String.valueOf(personId));
            // Records whose person has no target salary file are skipped; they were already
            // rejected by the audited-file check.
            if (salaryFileInfo == null) {
				continue;
			}
            // 根据薪资档案Id，以及业务项目Id，获取对应的业务数据
            Long salaryFileId = (Long)salaryFileInfo.get("salaryFileId");
            List<DynamicObject> dynamicObjects = recurBizData.get(salaryFileId, bizItemId);
            if (dynamicObjects == null || dynamicObjects.size() == 0) {
            	continue;
            }
            Date bsed = bizDataObj.getDate("bsed");
            Date bsled = bizDataObj.getDate("bsled");
            String identifyNum = bizDataObj.getString("identifynumber");
            // When a new effective date is given, both dates are replaced, so the end date becomes
            // null if bsled was not supplied.
            if (transBsed != null) {
            	bsed = transBsed;
            	bsled = transBsled;
            }
            // A non-empty list means the record's date range conflicts with existing data in a way
            // the helper reports as an error.
            List<String> errorIdentifyNumList = bizDataHelper.getUpdateBsledErrorList(bsed, bsled, dynamicObjects, identifyNum);
            if (errorIdentifyNumList != null && errorIdentifyNumList.size() > 0) {
            	String errorMsg = ResManager.loadKDString("{0}：转移后业务数据生失效日期与该档案已有数据重叠且不支持自动处理。",
						"BizDataPayRollGrpTransValidator_4", "swc-hsas-opplugin", new Object[0]);
                this.addMessage(dataEntity, MessageFormat.format(errorMsg, identifyNum), ErrorLevel.FatalError);
            }
        }
	}

	/**
	 * Description: 在业务数据记录页面转移，需要校验业务项目是否均具有业务项目组的权限
	 *
	 * @param hasPermBizItemIdSet 有权限的业务项目id
	 * @param bizItemGroupDetailObj 业务项目组明细
	 * @return 无权限的业务项目名称，均有权限时为null
	 */
	private String bizDataRecordBuCheck(Set<Long> hasPermBizItemIdSet, DynamicObject bizItemGroupDetailObj) {
		List<String> errorBizItemNames = new ArrayList<String>(10);
		// Without an item group, or with an empty one, the record page reports no unavailable
		// items.
		if (bizItemGroupDetailObj == null) {
			return null;
		}
	    DynamicObjectCollection bizItemColl = bizItemGroupDetailObj.getDynamicObjectCollection("entryentity");
    	if (bizItemColl == null || bizItemColl.size() == 0) {
    		return null;
    	}
		// Every group entry is checked. Strategy "5" items pass because the caller already put
		// them in the permitted set.
		for (DynamicObject bizItemEntryObj : bizItemColl) {
			// 默认业务项目明细实体code为bizitem
			DynamicObject bizItemObj = bizItemEntryObj.getDynamicObject("bizitem");
			Long bizItemId = bizItemObj.getLong("id");
			String bizItemName = bizItemObj.getString("name");
			if (!hasPermBizItemIdSet.contains(bizItemId)) {
				errorBizItemNames.add(bizItemName);
			}
		}
		if (errorBizItemNames.size() == 0) {
			return null;
		} else {
			// Names are joined with '、'. For example, unavailable items A and B give "A、B", and a
			// single item gives just its name.
			StringBuilder sb = new StringBuilder();
	        int len = errorBizItemNames.size();
	        for (int index = 0; index < len; index++) {
	            sb.append(errorBizItemNames.get(index));
	            if (index != len - 1) {
	            	sb.append('、');
	            }
	        }
			return sb.toString();
		}
	}

	/**
	 * Description: 检验对应的 business item 是否有新薪资核算组对应的新发薪管理组织权限
	 *
	 * @param dataEntity 业务数据记录
	 * @param payRollGroupOrgId 实际发薪组织id
	 * @param bizItemIdSet 需要校验的业务项目id
	 * @param bizItemHasPerm 已经校验过 bizItem
	 * @return boolean
	 */
	private boolean checkHasBuPerm(ExtendedDataEntity dataEntity, Long payRollGroupOrgId, Set<Long> bizItemIdSet, Map<Long,Boolean> bizItemHasPerm) {
		// Without an organization no item can be confirmed available, so the record fails.
		if (payRollGroupOrgId == null) {
			return false;
		}
		DynamicObject dataObj = dataEntity.getDataEntity();
		DynamicObject bizItemObj = dataObj.getDynamicObject("bizitem");
		if (SWCObjectUtils.isEmpty(bizItemObj)) {
			return false;
		}
		// 管控策略为5时直接视为有权限，不走通用的权限控制
		String ctrlstrategy = bizItemObj.getString("ctrlstrategy");
		// Strategy "5" items count as available without a query, and the result is not cached.
		if (SWCStringUtils.equals(ctrlstrategy, "5")) {
			return true;
		}
		Long bizItemId = bizItemObj.getLong("id");
		// A cached result from an earlier record with the same item is reused.
		Boolean hasPerm = bizItemHasPerm.get(bizItemId);
		if (hasPerm != null) {
			return hasPerm;
		}
		// Queries the whole ID set but caches only the current item, so a later record with a
		// different item triggers another query.
		Set<Long> queryBizItemIdSet = SWCPermissionServiceHelper.queryBaseDataUseOrgSet("hsbs_bizitem", payRollGroupOrgId, bizItemIdSet);
		// An empty or null result marks the item unavailable.
		if (queryBizItemIdSet == null || queryBizItemIdSet.size() == 0) {
			bizItemHasPerm.put(bizItemId, false);
			return false;
		}
		if (!queryBizItemIdSet.contains(bizItemId)) {
			bizItemHasPerm.put(bizItemId, false);
			return false;
		}
		bizItemHasPerm.put(bizItemId, true);
		return true;
	}

	/**
	 * Description: 校验业务数据原本的薪酬核算组，是否和目标薪酬核算组相同
	 *
	 * @param dataEntity 业务数据
	 * @param payRollGroupId 目标薪酬核算组
	 * @return Boolean
	 */
	private boolean checkSamePayRollGroup(ExtendedDataEntity dataEntity, Long payRollGroupId) {
		DynamicObject dataObj = dataEntity.getDataEntity();
		// The record's current group comes from its salary file.
		Long checkPayRollGroupId = dataObj.getLong("salaryfile.payrollgroup.id");
		// The method returns false only when both IDs are present and equal. If either ID is null,
		// the record is treated as changing group.
		if (checkPayRollGroupId != null && payRollGroupId != null && payRollGroupId.longValue() == checkPayRollGroupId.longValue()) {
			// 如果薪酬核算组相同，则不做任何处理
			return false;
		}
		return true;
	}

	/**
	 * Description: 判断目标薪酬核算组下，人员是否有已经审核的薪资档案
	 *
	 * @param dataEntity 业务数据
	 * @param salaryFileMap 薪资档案信息
	 * @return Boolean
	 */
	private boolean checkHaveAuditSalaryFile(ExtendedDataEntity dataEntity, Map<String, Map<String,Object>> salaryFileMap) {
		// An empty map means no person has a salary file in the target group.
		if (salaryFileMap == null || salaryFileMap.size() == 0) {
			return false;
		}
		DynamicObject bizDataObj = dataEntity.getDataEntity();
		// The person ID is read as a string to match the map keys built with String.valueOf.
		String personIdStr = bizDataObj.getString("salaryfile.person.id");
		Map<String,Object> queryMap = salaryFileMap.get(personIdStr);
		if (queryMap == null || queryMap.size() == 0) {
			return false;
		}
		String status = (String) queryMap.get("status");
		// Only status "C" counts as audited. A missing status fails the check.
		if (!SWCStringUtils.equals(status, "C")) {
			// 状态是否是已审核
			return false;
		}
		return true;
	}

}
