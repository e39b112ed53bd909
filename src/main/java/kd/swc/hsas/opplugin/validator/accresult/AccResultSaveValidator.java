/*
 * Validates accumulation results before saving, in three stages that each work only on what passed
 * the one before. checkAccResultData checks each entity's fields against its accumulator and may
 * overwrite salaryfile and currency with 0L. The passing entities' accumulator, employee, file and
 * person ids drive two queries: getPersonHrMap maps person id to person index id through
 * hsas_personhr, and getExistAccResultMap fetches saved hsas_accresult rows grouped by an
 * employee/file/accumulator key. checkAccResultIsExist rejects entities whose key matches another
 * record, writes personindexid into the rest and builds the person index map.
 * checkAndAddSalaryCalMutexData then registers mutex data and reports clashes.
 */
package kd.swc.hsas.opplugin.validator.accresult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 累积结果保存校验器
 *
 */
public class AccResultSaveValidator extends SWCDataBaseValidator{
	
	private static final String CONNECTOR = "@;@";

	@Override
	public void validate() {
		super.validate();
		DynamicObject obj = null;
		List<Long> accIdList = new ArrayList<>(10);
		List<Long> personIdList = new ArrayList<>(10);
		List<Long> fileIdList = new ArrayList<>(10);
		List<ExtendedDataEntity> checkPassList = new ArrayList<>(10);
		Set<Long> personIdSet = new HashSet<>(16);
		
		for(ExtendedDataEntity dataEntity : this.dataEntities){
			obj = dataEntity.getDataEntity();
			// Runs first because it can reset salaryfile and currency on obj before the ids below
			// are read.
			boolean isCheckPass = checkAccResultData(dataEntity, obj);
			if(isCheckPass){
				accIdList.add(obj.getLong("acc.id"));
				personIdList.add(obj.getLong("employee.id"));
				fileIdList.add(obj.getLong("salaryfile.id"));
				checkPassList.add(dataEntity);
				personIdSet.add(obj.getLong("employee.person.id"));
			}
		}
		
		// key为人员ID，value为人员索引ID
		Map<Long, Long> personHrMap = getPersonHrMap(personIdSet);

		//查询已保存的累加结果数据
		Map<String,List<DynamicObject>> accResultMap = getExistAccResultMap(accIdList, personIdList, fileIdList, personHrMap);

		//key：人员索引ID、value：employee、salaryfile 对应的ID
		Map<Long, Map<String, Long>> personIndexMap = new HashMap<>(16);
		List<ExtendedDataEntity> succDataList = new ArrayList<>(10);
		
		//循环校验累加结果是否重复
		checkAccResultIsExist(checkPassList,accResultMap,personIndexMap,succDataList, personHrMap);
		
		//为所有通过校验的数据添加互斥数据
		if(succDataList.size() > 0){
			// Skipped when nothing passed, so no mutex calls are made for an all-failed batch.
			checkAndAddSalaryCalMutexData(personIndexMap,succDataList);
		}
	}
	
	private Map<Long, Long> getPersonHrMap(Set<Long> personIdSet) {
		// An empty set returns at once, without a query.
		if (personIdSet.size() == 0) {
			return new HashMap<>(0);
		}
		Map<Long, Long> personHrMap = new HashMap<>(personIdSet.size());
		DynamicObject[] data;
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_personhr");
		// Only id and personindexid are read; a person with no hsas_personhr row is simply missing
		// from the map.
		data = serviceHelper.queryOriginalArray("id,personindexid",
				new QFilter[] { new QFilter("id", "in", personIdSet) });
		for (DynamicObject temp : data) {
			personHrMap.put(temp.getLong("id"), temp.getLong("personindexid"));
		}
		return personHrMap;
	}
	

	/**
	 * 校验人员是否正在进行薪资核算并添加互斥数据
	 * @param personIndexMap   人员索引ID 与 人员 、档案信息的对应关系
	 * @param succDataList     前一校验环节校验通过的数据集合，出错实例在此添加错误信息
	 */
	private void checkAndAddSalaryCalMutexData(Map<Long,Map<String,Long>> personIndexMap,List<ExtendedDataEntity> succDataList){
		Map<Long,String> errorDataMap = new HashMap<>(personIndexMap.size());
		//检查是否正在进行薪资核算
		AccCalMutexUtils.checkPersonHrIsCalingAndAddMutexData(personIndexMap, errorDataMap);
		//添加薪资互斥数据，操作类型：3
		AccCalMutexUtils.addSalaryCalMutexData(personIndexMap, errorDataMap, "3");
		
		if(errorDataMap.size() == 0){
			return;
		}
		
		DynamicObject tempObj = null;
		String msg = null;
		for(ExtendedDataEntity entity : succDataList){
			tempObj = entity.getDataEntity();
			msg = errorDataMap.get(tempObj.getLong("personindexid"));
			if(SWCStringUtils.isNotEmpty(msg)){
				addErrorMessage(entity, msg);
			}
		}
	}
	
	/**
	 * 校验累加实例是否已经存在
	 * @param checkPassList  前一校验环节中通过校验的累加结果
	 * @param accResultMap   查出的所有与待保存累加结果相同人员、档案和累加器的累加数据
	 * @param personIndexMap 人员索引ID 与 人员 、档案信息的对应关系
	 * @param succDataList   本环节校验通过的数据集合
	 * @param personHrMap    人员ID与人员索引ID的对应关系
	 */
	private void checkAccResultIsExist(List<ExtendedDataEntity> checkPassList,Map<String,List<DynamicObject>> accResultMap,Map<Long,Map<String,Long>> personIndexMap,
			List<ExtendedDataEntity> succDataList,Map<Long, Long> personHrMap) {
		DynamicObject obj = null;
		List<DynamicObject> tempList = null;
		Map<String, Long> tempMap = null;
		Long personIndexId = null;
		for(ExtendedDataEntity entity : checkPassList){
			obj = entity.getDataEntity();
			// Entities whose key has no saved rows get null here and go on to the next checks.
			tempList = accResultMap.get(obj.getLong("employee.id")+CONNECTOR+obj.getLong("salaryfile.id")+CONNECTOR+obj.getLong("acc.id"));
			long selfId = obj.getLong("id");
			//如果人员、累加器、档案三要素相同，则报错
			// A result saved before is found by the query too; only another record is a duplicate.
			if(tempList != null && tempList.stream().anyMatch(exist -> exist.getLong("id") != selfId)){
				addErrorMessage(entity, ResManager.loadKDString("\u5f53\u524d\u4eba\u5458\u548c\u7d2f\u52a0\u5668\u5df2\u5b58\u5728\u76f8\u540c\u5b9e\u4f8b\u7684\u6570\u636e\uff0c\u8bf7\u4fee\u6539\u6570\u636e\u540e\u518d\u4fdd\u5b58\u3002", "AccResultSaveValidator_5", "swc-hsas-opplugin", new Object[0]));
				continue;
			}
			// 设置人员索引ID
			personIndexId = personHrMap.get(obj.getLong("employee.person.id"));
			if (personIndexId == null) {
				personIndexId = 0L;
			}
			obj.set("personindexid", personIndexId);

			//添加互斥数据
			tempMap = new HashMap<>(2);
			tempMap.put("employee", obj.getLong("employee.id"));
			tempMap.put("salaryfile", obj.getLong("salaryfile.id"));
			// Keyed by person index, so later entities with the same index overwrite earlier
			// employee and file ids here while all of them stay in succDataList.
			personIndexMap.put(personIndexId, tempMap);
			//添加结果集
			succDataList.add(entity);
		}
	}
	
	/**
	 * 获取所有与待保存累加结果相同的人员、档案、累加器的数据
	 * @param accIdList    待保存数据的所有累加器ID集合
	 * @param personIdList 待保存数据的所有人员ID
	 * @param fileIdList   待保存数据的所有档案ID
	 * @param personHrMap  待保存数据的所有人员ID对应人员索引ID
	 */
	private Map<String, List<DynamicObject>> getExistAccResultMap(List<Long> accIdList, List<Long> personIdList, List<Long> fileIdList,
			Map<Long, Long> personHrMap) {
		// 没有可校验的，则返回空
		if (accIdList.size() == 0) {
			return new HashMap<>(0);
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
		String fields = "id,employee.id,salaryfile.id,acc.id,resultvalue";
		// 人员和人员索引综合查询
		QFilter qFilter = new QFilter("employee.id", "in", personIdList);
		// Each filter is a separate IN list, so the query can return rows that mix ids from
		// different entities.
		qFilter.and("personindexid", "in", personHrMap.values());
		qFilter.and("acc.id", "in", accIdList);
		qFilter.and("salaryfile.id", "in", fileIdList);
		DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[] { qFilter });
		// Grouping by the exact triple lets checkAccResultIsExist ignore the mixed rows, e.g.
		// entities (A,F1,X) and (B,F2,Y) may fetch a row (A,F2,Y) whose key matches neither.
		return result.stream().collect(Collectors.groupingBy(obj -> obj.getLong("employee.id")
				+ CONNECTOR + obj.getLong("salaryfile.id") + CONNECTOR + obj.getLong("acc.id")));
	}
	
	/**
	 * 累加结果保存校验
	 */
	private boolean checkAccResultData(ExtendedDataEntity dataEntity,DynamicObject obj){
		//1、结果值不能为空
		BigDecimal resultValue = obj.getBigDecimal("resultvalue");
		// Each check returns false on its first failure, so an entity gets at most one error from
		// this method.
		if(resultValue == null){
			addErrorMessage(dataEntity, ResManager.loadKDString("\u7ed3\u679c\u503c\u4e0d\u80fd\u4e3a\u7a7a\u3002", "AccResultSaveValidator_0", "swc-hsas-opplugin", new Object[0]));
			return false;
		}
		//2、累加器维度，如果是按照档案粒度，则档案编号不能为空
		DynamicObject accObj = obj.getDynamicObject("acc");
		String accDimension = accObj.getString("accdimension");
		// Any other dimension value overwrites salaryfile with 0L, so an entered file is dropped
		// and the duplicate key uses the cleared value.
		if("2".equals(accDimension)){
			if(obj.getDynamicObject("salaryfile") == null){
				addErrorMessage(dataEntity, ResManager.loadKDString("\u6863\u6848\u7f16\u53f7\u4e0d\u80fd\u4e3a\u7a7a\u3002", "AccResultSaveValidator_2", "swc-hsas-opplugin", new Object[0]));
				return false;
			}
		}
		else{
			obj.set("salaryfile", 0L);
		}
		//3、如果累加器为金额类型，币种不能为空
		long dataTypeId = accObj.getLong("datatype.id");
		// For non-amount data types currency is overwritten with 0L in the same way, whatever was
		// entered.
		if(DataTypeEnum.AMOUNT.getDbId() == dataTypeId){
			if(obj.getDynamicObject("currency") == null){
				addErrorMessage(dataEntity, ResManager.loadKDString("\u5e01\u79cd\u4e0d\u80fd\u4e3a\u7a7a\u3002", "AccResultSaveValidator_7", "swc-hsas-opplugin", new Object[0]));
				return false;
			}
		}
		else{
			obj.set("currency", 0L);
		}
		//4、开始时间不能为空
		Date startDate = obj.getDate("startdate");
		if(startDate == null){
			addErrorMessage(dataEntity, ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u7d2f\u52a0\u5f00\u59cb\u65e5\u671f\u201d\u3002", "AccResultSaveValidator_6", "swc-hsas-opplugin", new Object[0]));
			return false;
		}
		//5、开始时间必须与累加器设置的累加周期对应的开始节点一致
		String periodType = accObj.getString("periodtype");
		int startDay = accObj.getInt("startday");
		// The calendar uses the default time zone, so day and month are read in that zone.
		Calendar tempCal = Calendar.getInstance();
		// For period type "4" with startdatetype "2" no date check is made; otherwise both dates
		// are formatted as yyyy-MM-dd, so only the calendar day must match and the time of day is
		// ignored.
		if("4".equals(periodType)){
			if(!"2".equals(accObj.getString("startdatetype"))){
				Date accStartDate = accObj.getDate("startdate");
				if (!SWCStringUtils.equals(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"), SWCDateTimeUtils.format(accStartDate, "yyyy-MM-dd"))) {
					addErrorMessage(dataEntity, ResManager.loadKDString("\u201c\u7d2f\u52a0\u5f00\u59cb\u65e5\u671f\u201d\u8bf7\u4e0e\u7d2f\u52a0\u5668\u7684\u201c\u5f00\u59cb\u6708/\u5f00\u59cb\u65e5/\u5f00\u59cb\u65e5\u671f\u201d\u4fdd\u6301\u4e00\u81f4\u3002", "AccResultSaveValidator_4", "swc-hsas-opplugin", new Object[0]));
					return false;
				}
			}
		}
		else if(!"1".equals(periodType) && !"2".equals(periodType)){
			tempCal.setTime(startDate);
			if(tempCal.get(Calendar.DATE) != startDay){
				addErrorMessage(dataEntity, ResManager.loadKDString("\u201c\u7d2f\u52a0\u5f00\u59cb\u65e5\u671f\u201d\u8bf7\u4e0e\u7d2f\u52a0\u5668\u7684\u201c\u5f00\u59cb\u6708/\u5f00\u59cb\u65e5/\u5f00\u59cb\u65e5\u671f\u201d\u4fdd\u6301\u4e00\u81f4\u3002", "AccResultSaveValidator_4", "swc-hsas-opplugin", new Object[0]));
				return false;
			}
		}
		else{
			tempCal.setTime(startDate);
			// Calendar.MONTH is zero-based, so startmonth "3" becomes 2 and matches March; month
			// and day must both match.
			int startMonth = Integer.parseInt(accObj.getString("startmonth"))-1;
			if(tempCal.get(Calendar.MONTH) != startMonth || tempCal.get(Calendar.DATE) != startDay){
				addErrorMessage(dataEntity, ResManager.loadKDString("\u201c\u7d2f\u52a0\u5f00\u59cb\u65e5\u671f\u201d\u8bf7\u4e0e\u7d2f\u52a0\u5668\u7684\u201c\u5f00\u59cb\u6708/\u5f00\u59cb\u65e5/\u5f00\u59cb\u65e5\u671f\u201d\u4fdd\u6301\u4e00\u81f4\u3002", "AccResultSaveValidator_4", "swc-hsas-opplugin", new Object[0]));
				return false;
			}
		}
		// Reaching here means the entity passed and may have had salaryfile or currency reset.
		return true;
	}
	

	
}
