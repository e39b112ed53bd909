/*
 * Blocks deletion of accumulation results that already have accumulation detail records, and
 * registers salary-calculation mutex data for the rest. validate gathers the ids of the whole
 * batch, looks up their detail lists through AccResultCheckService and adds an error to each
 * entity that has details. For every other entity it builds a map from person index id to its
 * employee and salary file ids. checkAndAddSalaryCalMutexData hands that map to AccCalMutexUtils
 * and attaches any returned messages back to the entities by personindexid; this step runs only if
 * at least one entity passed the detail check.
 */
package kd.swc.hsas.opplugin.validator.accresult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsas.business.accumulator.AccResultCheckService;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class AccResultDeleteValidator extends SWCDataBaseValidator{

	@Override
	public void validate() {
		super.validate();
		// A set removes repeated ids, so the details for the whole batch come from one lookup.
		Set<Long> accResultIdSet = new HashSet<>(16);
		for(ExtendedDataEntity entity : this.dataEntities){
			accResultIdSet.add(entity.getDataEntity().getLong("id"));
		}
		
		AccResultCheckService checkService = new AccResultCheckService();
		
		//key 为累加结果ID，value为累加明细集合
		Map<Long,List<DynamicObject>> accDetailMap = checkService.getAccDetailMapByAccResultId(accResultIdSet);
		Map<Long, Map<String, Long>> personIndexMap = new HashMap<>(16);
		Map<String, Long> tempMap = null;
		DynamicObject accResult = null;
		List<ExtendedDataEntity> succDataList = new ArrayList<>(10);
		List<DynamicObject> tempList = null;
		for(ExtendedDataEntity entity : this.dataEntities){
			accResult = entity.getDataEntity();
			tempList = accDetailMap.get(accResult.getLong("id"));
			// Only a non-empty detail list fails the entity; a missing or empty list lets it pass.
			if(!SWCListUtils.isEmpty(tempList)){
				addErrorMessage(entity, ResManager.loadKDString("\u5f53\u524d\u7d2f\u52a0\u7ed3\u679c\u6570\u636e\u4e2d\u5df2\u5b58\u5728\u901a\u8fc7\u85aa\u8d44\u6838\u7b97\u751f\u6210\u7684\u7d2f\u52a0\u660e\u7ec6\u7ed3\u679c\uff0c\u65e0\u6cd5\u5220\u9664\u3002", "AccResultDeleteValidator_0", "swc-hsas-opplugin", new Object[0]));
			}
			else{
				tempMap = new HashMap<>(2);
				tempMap.put("employee", accResult.getLong("employee.id"));
				tempMap.put("salaryfile", accResult.getLong("salaryfile.id"));
				// Keyed by person index id, so two results with the same person index keep only
				// the last one's employee and file ids, though both stay in succDataList.
				personIndexMap.put(accResult.getLong("personindexid"), tempMap);
				succDataList.add(entity);
			}
		}
		
		//所有实例都已报错过，不再校验
		if(succDataList.size() == 0){
			return;
		}
		
		checkAndAddSalaryCalMutexData(personIndexMap, succDataList);
	}
	
	/**
	 * 校验人员是否正在进行薪资核算并添加互斥数据
	 * @param personIndexMap   人员索引ID 与 人员 、档案信息的对应关系
	 * @param succDataList     前一校验环节校验通过的数据集合，出错实例在此添加错误信息
	 */
	private void checkAndAddSalaryCalMutexData(Map<Long,Map<String,Long>> personIndexMap,List<ExtendedDataEntity> succDataList){
		// Both AccCalMutexUtils calls fill this map, keyed by person index id with an error
		// message as value.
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
			// An entity whose person index got no message passes untouched.
			if(SWCStringUtils.isNotEmpty(msg)){
				addErrorMessage(entity, msg);
			}
		}
	}
	
}
