/*
 * Checks a batch of salary files before saving and attaches error messages to the entities that
 * fail, without changing the data. validate runs the checks one after another, and every check
 * runs even after earlier ones have failed. The first group of checks is the employee and
 * employment record, the code rule, duplicate person/group/org/region keys and duplicate file
 * numbers, both within the batch and against stored files. The payroll-group pass then collects
 * the group ids. Those ids feed one SQL lookup of each group's org, which the org check and the
 * calculation-style check receive.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * getUniqKey builds a key from the person, payroll group, org and payroll region ids, and both
 * duplicate checks compare these keys.
 */
public class SalaryFileSaveValidator extends SWCDataBaseValidator {

	private static final Log LOGGER = LogFactory.getLog(SalaryFileSaveValidator.class);
	/**
	 * Placeholder for one bound parameter in the SQL IN list built by queryPayrollGroupUseOrgs.
	 */
	private static final String QUESTION_MARK = "?";

	private static final String FUSEORGID = "fuseorgid";
	private static final String FDATAID = "fdataid";
	/**
	 * Property paths read from each file; getUniqKey and the stored-file filters use the same
	 * paths, so the key built for a batch row lines up with the key built for a stored row.
	 */
	public static final String PERSON_ID = "employee.person.id";
	public static final String EMPPOSINFO_ID = "empposinfo.id";
	public static final String PAYROLLGROUP_ID = "payrollgroup.id";
	public static final String ORG_ID = "org.id";
	public static final String PAYROLLREGION_ID = "payrollregion.id";

	@Override
	public void validate() {
		// The base class validation runs first; an empty or null batch then ends the method, so
		// the helpers below are always given a non-empty array.
		super.validate();
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		// 保存时人员id需要和人员身份id对应
		validateEmpOwner(dataEntities);
		//没有填档案编号则需要选择编码规则，且确保有该编码规则
		validateExistsCodeRule(dataEntities);
		// 一个批次内相同人员、相同薪资核算组、相同核算主体、相同薪酬国别，且薪资档案状态是新增的情况，不允许新增薪资档案。
		validateExcelUniqueKey(dataEntities);
		//校验档案编号是否已存在
		validateExcelUniqueNumber(dataEntities);
		// This call must stay before queryPayrollGroupUseOrgs, because it is the only place the
		// payroll group ids are gathered, one per entity and in batch order.
		List<Long> payrollgroupIds = validatePayrollGroupWithinPayrollregion(dataEntities);
		// The map holds payroll group id to org id, loaded from the database once for the whole
		// batch.
		Map<Long, Long> payrollGroupUseOrgMap = queryPayrollGroupUseOrgs(payrollgroupIds);
		validateOrgIsEqualPayrollGroupUseOrg(dataEntities, payrollGroupUseOrgMap);
		validateSalaryCalStyle(dataEntities, payrollGroupUseOrgMap);
		//增加计薪人员组的业务类型=算发薪管理的校验
		validateEmpGroup(dataEntities);
	}

	/**
	 * Checks that the chosen employment record belongs to the same employee as the file.
	 */
	private void validateEmpOwner(ExtendedDataEntity[] dataEntities) {
		String msgEmpOwner = ResManager.loadKDString("该计薪人员不存在业务编码为“{0}”的任职经历，请修改后再试。",
				"SalaryFileSaveValidator_13", "swc-hsas-opplugin", new Object[] {});
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject fileDy = dataEntity.getDataEntity();
			// If either reference is unset, getLong gives 0, so a file with neither set passes and
			// a file with only one set fails.
			long depEmpEmployeeId = fileDy.getLong("depemp.employee.id");
			long salaryFileEmployeeId = fileDy.getLong("employee.id");
			if(depEmpEmployeeId != salaryFileEmployeeId) {
				// The record's business number fills placeholder {0} of the message, for example
				// "该计薪人员不存在业务编码为“E001”的任职经历".
				this.addErrorMessage(dataEntity, MessageFormat.format(msgEmpOwner, fileDy.getString("depemp.number")));
			}
		}

	}

	/**
	 * Rejects any file whose employee group has a business type id other than 107010.
	 */
	private void validateEmpGroup(ExtendedDataEntity[] dataEntities) {
		String msgEmpG = ResManager.loadKDString("所填写的“计薪人员组”的所属业务类型不是算发薪管理，请重新填写。",
				"SalaryFileSaveServiceHelper_10", "swc-hsas-business", new Object[0]);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject fileDy = dataEntity.getDataEntity();
			// When the nested reference gives 0, the raw bussinessfield_id column is read instead,
			// so a group loaded with only its id field is still checked.
			long empgroupBussiId = fileDy.getLong("empgroup.bussinessfield.id");
			if(empgroupBussiId == 0) {
				empgroupBussiId = fileDy.getLong("empgroup.bussinessfield_id");
			}
			if(empgroupBussiId != 107010) {
				this.addErrorMessage(dataEntity, msgEmpG);
			}
		}
	}

	/**
	 * Walks the batch once: it records each entity under its person id, collects the payroll group
	 * id and checks the group's country against the payroll region.
	 */
	private List<Long> validatePayrollGroupWithinPayrollregion(ExtendedDataEntity[] dataEntities) {
		Map<Long, List<ExtendedDataEntity>> personAndDataEntityRel = new HashMap<>();
		List<Long> payrollgroupIds = new ArrayList<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dyobj = dataEntity.getDataEntity();
			putPersonDataEntityRel(personAndDataEntityRel, dyobj, dataEntity);
			// A file without a payroll group adds 0 here, and duplicates are kept, so the list is
			// as long as the batch.
			payrollgroupIds.add(dyobj.getLong("payrollgroup.id"));
			validateIsPayrollGroupWithinPayrollregion(dataEntity, dyobj);
		}
		return payrollgroupIds;
	}
	
	/**
	 * Checks file numbers against stored files that are enabled and not in status E, and against
	 * earlier rows of the same batch.
	 */
	private void validateExcelUniqueNumber(ExtendedDataEntity[] dataEntities) {
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		// Blank numbers are collected as well; the loop below skips them, because
		// validateExistsCodeRule reports a missing number.
		Set<String> numbers = Arrays.stream(dataEntities).map(item -> {
			return item.getDataEntity().getString("number");
		}).collect(Collectors.toSet());
		SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");
		QFilter statusFilter = new QFilter("status", "!=", "E");
		QFilter enableFilter = new QFilter("enable", "=", "1");
		QFilter numberFilter =  new QFilter("number", "in", numbers);
		// Adds the current-history condition to the enable filter, so only the current version of
		// each stored file is matched.
		BaseDataHisHelper.addHisCurrFilter(enableFilter);
		DynamicObject[] dbResult = salaryFileOrm.query("id,employee,payrollgroup,empposinfo,org,payrollregion",
				new QFilter[] { statusFilter, enableFilter, numberFilter });
		Map<String, DynamicObject> dbNumberMap;
		if (dbResult != null && dbResult.length > 0){
			// If two stored files share a number, the merge function keeps the later one.
			dbNumberMap = Arrays.stream(dbResult).collect(Collectors.toMap(item ->{
				return item.getString("number");
			}, Function.identity(),(first, second) -> second));
		} else {
			dbNumberMap = new HashMap<>(16);
		}
		Set<String> existNumber = new HashSet<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			String number = data.getString("number");
			if(SWCStringUtils.isEmpty(number)) {//为空前面的编码规则校验会校验，这里不作重复提示
				continue;
			}
			DynamicObject dbData = dbNumberMap.get(number);
			// A stored file with the same number is an error only when its person/group/org/region
			// key differs, so saving an existing file again under its own number passes; two empty
			// keys also count as equal. Without a stored match, the second and later rows that
			// repeat a number in the batch are flagged, for example numbers A, B, A flag only the
			// third row.
			if(dbData != null && !SWCStringUtils.equals(getUniqKey(dbData), getUniqKey(data))) {
				this.addErrorMessage(dataEntity, ResManager .loadKDString("“档案编号” 值 “{0}” 已存在，请输入其他值。",
						"SalaryFileSaveValidator_11", "swc-hsas-opplugin", new Object[] { number }));
			} else if(dbData == null && !existNumber.add(number)){
				this.addErrorMessage(dataEntity, ResManager .loadKDString("“档案编号” 值 “{0}” 已存在，请输入其他值。",
						"SalaryFileSaveValidator_11", "swc-hsas-opplugin", new Object[] { number }));
			}
		}
	}
	
	/**
	 * Fetches the usable styles for the whole batch once, then checks each entity's calculation
	 * style against that map.
	 */
	private void validateSalaryCalStyle(ExtendedDataEntity[] dataEntities,Map<Long, Long> payrollGroupUseOrgMap) {
		Map<Long, Set<Long>> useableSalaryCalsList = getUseableSalaryCalsList(dataEntities);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			validateSalaryCountry(dataEntity,useableSalaryCalsList);
		}
	}

	/**
	 * Gathers the distinct non-zero org and calculation style ids and asks SalaryFileHelper for
	 * the usable org ids; getCondition reads the result by style id.
	 */
	private Map<Long, Set<Long>> getUseableSalaryCalsList(ExtendedDataEntity[] dataEntities) {
		if (dataEntities == null || dataEntities.length == 0) {
			return Collections.emptyMap();
		}
		Set<Long> orgSet = new HashSet<>(16);
		Set<Long> styleSet = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject fileDy = dataEntity.getDataEntity();
			long orgId = fileDy.getLong(ORG_ID);
			// Ids of 0 mean the reference is unset and are left out of the lookup.
			if(orgId != 0) orgSet.add(orgId);
			long styleId = fileDy.getLong("salarycalcstyle.id");
			if(styleId != 0) styleSet.add(styleId);
		}
		return SalaryFileHelper.getUseableSalaryCalsList(orgSet, styleSet);
	}

	/**
	 * Adds the error when getCondition rejects the file's calculation style.
	 */
	private void validateSalaryCountry(ExtendedDataEntity dataEntity, Map<Long, Set<Long>> useableSalaryCalsList) {
		DynamicObject salaryFileDyobj = dataEntity.getDataEntity();
		DynamicObject salaryStyle = salaryFileDyobj.getDynamicObject("salarycalcstyle");
		boolean condition = getCondition(salaryStyle, useableSalaryCalsList,salaryFileDyobj);
		if (!condition) {
			this.addErrorMessage(dataEntity,
					ResManager.loadKDString("算发薪方式的使用组织和国家/地区与档案不一致。",
							"SalaryFileSaveValidator_9", "swc-hsas-opplugin", new Object[] {}));
		}

	}

	/**
	 * Returns whether the file's calculation style fits its payroll region and org. A file without
	 * a style passes.
	 */
	private boolean getCondition(DynamicObject salaryStyle, Map<Long, Set<Long>> useableSalaryCalsList,DynamicObject dynamicObject) {
		if (salaryStyle == null) {
			return true;
		}
		long payRollRegionId = dynamicObject.getLong(PAYROLLREGION_ID); // 薪资档案 - 薪酬国别
		long key = dynamicObject.getLong("salarycalcstyle.id");
		String countryType = salaryStyle.getString("countrytype");
		long countryId = salaryStyle.getLong("country.id"); // 算发薪方案中所属国家id
		long orgId = dynamicObject.getLong(ORG_ID); // 薪资档案 - 人力云组织id
		Set<Long> useableSalarySet = useableSalaryCalsList.get(key);
		// Only a style whose countrytype is "0" must share the file's payroll region; for example,
		// region 86 with style country 1 and countrytype "0" fails, and the same ids with another
		// countrytype go on to the org check.
		if (payRollRegionId != countryId && "0".equals(countryType)) {
			return false;
		}
		String controlStrategy = salaryStyle.getString("ctrlstrategy");
		if ("5".equals(controlStrategy)) { // 使用策略：“全部”
			return true;
		}
		// The org must be in the usable set for this style id; for example, style 7 mapped to {3,
		// 4} accepts org 3 and rejects org 5, and a style missing from the map rejects every org.
		if (useableSalarySet == null || !useableSalarySet.contains(orgId)) {
			return false;
		}
		return true;
	}

	/**
	 * Stops new files, with status A, from repeating the person/group/org/region key of another
	 * file, first within the batch and then against stored files.
	 */
	private void validateExcelUniqueKey(ExtendedDataEntity[] dataEntities) {
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		SWCDataServiceHelper salaryFileOrm = new SWCDataServiceHelper("hsas_salaryfile");
		// Loads which batch ids already exist in storage; those rows are updates and are exempt
		// from both checks.
		Set<Long> fileIdSet = Arrays.asList(dataEntities).stream()
				.map(data -> data.getDataEntity().getLong("id"))
				.collect(Collectors.toSet());
        QFilter idFilter = new QFilter("id", "in", fileIdSet);
        //查询excel中的薪资档案对应的db薪资档案
        DynamicObject[] fileArr = salaryFileOrm.query("id",new QFilter[] { idFilter });
		Set<Long> dbFileIdSet = Arrays.asList(fileArr).stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
		List<Long> personIds = new ArrayList<>(dataEntities.length);
		List<Long> payRollGroupIds = new ArrayList<>(dataEntities.length);
		List<Long> orgIds = new ArrayList<>(dataEntities.length);
		List<Long> payRollRegionIds = new ArrayList<>(dataEntities.length);
		List<Long> salaryFileIds = new ArrayList<>(dataEntities.length);
        Set<String> excelKeys = new HashSet<>(dataEntities.length);
		Map<String, DynamicObject> existKeysBatch = new HashMap<>(dataEntities.length);
		// Builds the id lists for the stored-file query and finds duplicate keys inside the batch
		// in the same pass.
		for (int i = 0; i < dataEntities.length; ++i) {
			ExtendedDataEntity extendedDataEntity = dataEntities[i];
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			personIds.add(dataEntity.getLong(PERSON_ID));
			payRollGroupIds.add(dataEntity.getLong(PAYROLLGROUP_ID));
			orgIds.add(dataEntity.getLong(ORG_ID));
			payRollRegionIds.add(dataEntity.getLong(PAYROLLREGION_ID));
			salaryFileIds.add(dataEntity.getLong("id"));
			String uniqKey = getUniqKey(dataEntity);
			//同批次内不能有相同薪资档案，但是没有改变的薪资档案除外
			if("A".equals(dataEntity.getString("status")) && !dbFileIdSet.contains(dataEntity.getPkValue()) && SWCStringUtils.isNotEmpty(uniqKey) && !excelKeys.add(uniqKey)) {
				// A failed excelKeys.add means an earlier row already put this key into
				// existKeysBatch, so get(uniqKey) returns that row here and its group name and
				// number go into the message.
				String errorMsg = ResManager.loadKDString("{0}（{1}）：同批次内已存在薪资核算组为“{2}”的薪资档案（{3}），不允许新增，请修改薪资档案。",
						"SalaryFileSaveValidator_14", "swc-hsas-opplugin", new Object[] { dataEntity.get("employee.person.name"),
								dataEntity.get("employee.empnumber"), existKeysBatch.get(uniqKey).get("payrollgroup.name"),
								existKeysBatch.get(uniqKey).get("number")});
				this.addErrorMessage(extendedDataEntity, errorMsg);
			}
			// Empty keys are stored too, but rows with an empty key never reach the message lookup
			// above.
			existKeysBatch.put(uniqKey, dataEntity);
		}
		// Each id filter is matched on its own, so a stored file can match ids taken from
		// different batch rows; only a full four-id key match counts as a duplicate below.
		QFilter personFilter = new QFilter("employee.person.id", "in", personIds);
		QFilter payRollGroupFilter = new QFilter("payrollgroup.id", "in", payRollGroupIds);
		QFilter orgFilter = new QFilter("org.id", "in", orgIds);
		QFilter payRollRegionFilter = new QFilter("payrollregion.id", "in", payRollRegionIds);
		QFilter statusFilter = new QFilter("status", "!=", "E");
		QFilter enableFilter = new QFilter("enable", "=", "1");
		//过滤掉excel中有的薪资档案
		QFilter salaryFilter = new QFilter("id", "not in", salaryFileIds);
		// Only the person filter gets the current-history condition.
		BaseDataHisHelper.addHisCurrFilter(personFilter);
		DynamicObject[] queryResult = salaryFileOrm.query("id,employee,employee.person.id,payrollgroup,empposinfo,org,payrollregion",
				new QFilter[] { personFilter, payRollGroupFilter, orgFilter, payRollRegionFilter, enableFilter, statusFilter, salaryFilter});
		if (queryResult == null || queryResult.length == 0) {
			return;
		}
		// When several stored files share a key, the last one read is the one reported.
		Map<String, DynamicObject> existKeys = new HashMap<>(queryResult.length);
		for (int i = 0; i < queryResult.length; ++i) {
			final DynamicObject dynamicObject = queryResult[i];
			String uniquekey = getUniqKey(dynamicObject);
			if (!SWCStringUtils.isEmpty(uniquekey)) {
				existKeys.put(uniquekey, dynamicObject);
			}
		}
        // 同批次要排除
		for (int i = 0; i < dataEntities.length; ++i) {
			ExtendedDataEntity extendedDataEntity = dataEntities[i];
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			// Rows with an empty key cannot be compared and are skipped.
			String uniquekey = getUniqKey(dataEntity);
			if (!SWCStringUtils.isEmpty(uniquekey)) {
				DynamicObject existFile = existKeys.get(uniquekey);
				//当存在已有档案时，只有是新增的薪资档案才会阻止提交，有改变即为更新则不会提示错误
				if (existFile != null && !dbFileIdSet.contains(dataEntity.getPkValue()) && "A".equals(dataEntity.getString("status"))) {
					String msg = ResManager.loadKDString("{0}（{1}）：已存在薪资核算组为{2}的薪资档案{3}，不允许新增，请修改薪资档案。",
							"SalaryFileSaveValidator_10", "swc-hsas-opplugin", new Object[] { dataEntity.get("employee.person.name"),
									dataEntity.get("employee.empnumber"), existFile.get("payrollgroup.name"),
									existFile.get("number")});
					this.addErrorMessage(extendedDataEntity, msg);
				}
			}
		}
	}

	/**
	 * Joins the four ids with underscores, for example person 101, group 202, org 303, region 404
	 * gives "101_202_303_404". Returns "" for a null object or when any id is 0.
	 */
	private String getUniqKey(DynamicObject dynamicObject) {
		if (dynamicObject == null) {
			return "";
		}
		long personId = dynamicObject.getLong(PERSON_ID); // 薪资档案 - 任职经历 - 员工信息 - 人员信息 -
															// 人员ID
		long payRollGroupId = dynamicObject.getLong(PAYROLLGROUP_ID); // 薪资档案 - 薪资核算组 - ID
		long orgId = dynamicObject.getLong(ORG_ID); // 薪资档案 - 人力云组织id
		long payRollRegionId = dynamicObject.getLong(PAYROLLREGION_ID); // 薪资档案 - 薪酬国别
		if (personId == 0 || payRollGroupId == 0 || orgId == 0 || payRollRegionId == 0) {
			return "";
		}
		// The ids are joined with a separator, so different id sets never give the same text.
		StringBuilder result = new StringBuilder().append(personId).append('_').append(payRollGroupId).append('_').append(orgId)
				.append('_').append(payRollRegionId);
		return result.toString();
	}

	/**
	 * Compares each file's org with its payroll group's org from the preloaded map.
	 */
	private void validateOrgIsEqualPayrollGroupUseOrg(final ExtendedDataEntity[] dataEntities,
			Map<Long, Long> payrollGroupUseOrgMap) {
		for (final ExtendedDataEntity dataEntity : dataEntities) {
			final DynamicObject dyobj = dataEntity.getDataEntity();
			validateOrgAndPayrollGroup(dataEntity, dyobj, payrollGroupUseOrgMap);
		}

	}


	/**
	 * Queries the org of each payroll group.
	 * @param payrollgroupIds payroll group ids
	 * @return org id keyed by payroll group id
	 */
	private Map<Long,Long> queryPayrollGroupUseOrgs(List<Long> payrollgroupIds) {
		// Builds one IN query with a placeholder per id, for example three ids give "WHERE FID IN
		// (?,?,?)", and binds the ids in list order.
		Map<Long,Long> payrollGroupUseOrgMap = new HashMap<>(payrollgroupIds.size());
		StringBuilder sqlBuilder = new StringBuilder("SELECT ")
				.append("FID, FORGID ")
				.append("FROM T_HSAS_PAYROLLGRP ")
				.append("WHERE FID IN (");
		// The last placeholder gets no trailing comma.
		for (int i = 0, paramSize = payrollgroupIds.size(); i < paramSize; ++i) {
			if (i != paramSize - 1) {
				sqlBuilder.append(QUESTION_MARK).append(',');
			}else {
				sqlBuilder.append(QUESTION_MARK);
			}
		}
		sqlBuilder.append(')');
        // The DataSet is closed by try-with-resources; repeated ids return the same FID rows, and
        // put simply overwrites them.
        try (DataSet dataSet = SWCDbUtil.queryDataSet("queryPayrollGroupUseOrgs", SWCConstants.SWC_ROUETE, sqlBuilder.toString(), payrollgroupIds.toArray())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long payrollGroupId = row.getLong("FID");
                payrollGroupUseOrgMap.put(payrollGroupId, row.getLong("FORGID"));
            }
        }
		return payrollGroupUseOrgMap;
	}

	/**
	 * Groups entities under the person id of their file, starting a new list the first time a
	 * person is seen.
	 */
	private void putPersonDataEntityRel(Map<Long, List<ExtendedDataEntity>> personAndDataEntityRel,
			DynamicObject dyobj, ExtendedDataEntity dataEntity) {
		List<ExtendedDataEntity> extendedDataEntities = personAndDataEntityRel
				.get(dyobj.getLong(PERSON_ID));
		if (null != extendedDataEntities) {
			extendedDataEntities.add(dataEntity);
		} else {
			extendedDataEntities = new ArrayList<>();
			extendedDataEntities.add(dataEntity);
			personAndDataEntityRel.put(dyobj.getLong(PERSON_ID), extendedDataEntities);
		}
	}

	/**
	 * A file without an org or without a payroll group is skipped.
	 */
	private void validateOrgAndPayrollGroup(final ExtendedDataEntity dataEntity, final DynamicObject dyobj,
			Map<Long, Long> payrollGroupUseOrgMap) {
		DynamicObject orgDyObj = dyobj.getDynamicObject("org");
		final DynamicObject payrollGroupDyobj = dyobj.getDynamicObject("payrollgroup");
		if (null == orgDyObj || null == payrollGroupDyobj) {
			return;
		}
		// This is null when the group id was not returned by the org query.
		Long payrollGroupUseOrgId = payrollGroupUseOrgMap.get(payrollGroupDyobj.getLong("id"));
		validateIsOrgEqualsPayrollGroup(dataEntity, orgDyObj, payrollGroupDyobj, payrollGroupUseOrgId);
	}

	/**
	 * Adds a fatal error naming both orgs when the file's org differs from the group's org.
	 */
	private void validateIsOrgEqualsPayrollGroup(final ExtendedDataEntity dataEntity, final DynamicObject orgDyObj,
			final DynamicObject payrollGroupDyobj, final Long payrollGroupUseOrgId) {
		final Long orgId = orgDyObj.getLong("id");
		// A null group org never equals the file's org, so it always takes the error path.
		if (orgId.equals(payrollGroupUseOrgId)) {
			return;
		}
		
		// A group with no org found is looked up as org 0, so the message then shows a null name.
		Map<String, Object> bosOrgMap = getOrgProperty(payrollGroupUseOrgId == null ? 0L : payrollGroupUseOrgId, Collections.<String>singletonList("name"));
		
		String errorMsg = ResManager.loadKDString("薪资核算组上的算发薪管理组织为{0}，与您录入的算发薪管理组织{1}不匹配。",
				"SalaryFileSaveValidator_6", "swc-hsas-opplugin", new Object[] { bosOrgMap.get("name"), orgDyObj.getString("name") });
		addFatalErrorMessage(dataEntity, errorMsg);

	}

	/**
	 * Loads the listed properties of one org from the cached bos_org entity and returns them with
	 * the id under "id". An empty map comes back for org 0, an empty or all-blank list, or an org
	 * that is not found.
	 */
	public static Map<String, Object> getOrgProperty(final long orgId, final List<String> propertyNameList) {
		if (orgId == 0 || propertyNameList.isEmpty()) {
			return new HashMap<>(0);
		}
		StringBuilder selectProperties = new StringBuilder();
		boolean isFirstProperty = true;
		final int proCount = propertyNameList.size();
		List<String> noRepeatList = new ArrayList<>(proCount);
		// Blank and repeated names are dropped, for example ["name", "name", " "] selects only
		// "name".
		for (String propertyName : propertyNameList) {
			if (StringUtils.isBlank(propertyName) || noRepeatList.contains(propertyName)) {
				continue;
			}
			if (isFirstProperty) {
				isFirstProperty = false;
			} else {
				selectProperties.append(',');
			}
			noRepeatList.add(propertyName);
			selectProperties.append(propertyName);
		}
		if (StringUtils.isBlank(selectProperties)) {
			return new HashMap<>(0);
		}
		QFilter orgIdFilter = new QFilter("id", "=", orgId);
		QFilter[] orgIdFilters = new QFilter[] { orgIdFilter };
		DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", selectProperties.toString(), orgIdFilters);
		if (orgObj == null) {
			return new HashMap<>(0);
		}
		// Only the first occurrence of each name is copied, from the loaded org object.
		HashMap<String, Object> propertyMap = new HashMap<>(proCount + 1);
		propertyMap.put("id", orgId);
		for (String propertyName : noRepeatList) {
			propertyMap.put(propertyName, orgObj.get(propertyName));
		}
		return propertyMap;
	}

	/**
	 * Adds a fatal error when the payroll group's country is not the file's payroll region. The
	 * check is skipped when either one is missing.
	 */
	private void validateIsPayrollGroupWithinPayrollregion(final ExtendedDataEntity dataEntity,
			final DynamicObject dyobj) {
		final DynamicObject payrollGroupDyobj = dyobj.getDynamicObject("payrollgroup");
		final long payrollregionId = dyobj.getLong(PAYROLLREGION_ID);
		if (null == payrollGroupDyobj || payrollregionId == 0) {
			return;
		}
		// When the nested reference gives 0, the raw country_id column is read instead; if both
		// are 0, any non-zero region fails.
		long payrollGroupCountryId = payrollGroupDyobj.getLong("country.id");
		if (payrollGroupCountryId == 0) {
			payrollGroupCountryId = payrollGroupDyobj.getLong("country_id");
		}
		if (payrollGroupCountryId != payrollregionId) {
			String errorMsg = ResManager.loadKDString("薪资核算组上的国家/地区为{0}，与您录入的发薪管理属地{1}不匹配。",
					"SalaryFileSaveValidator_7", "swc-hsas-opplugin",
					new Object[] { payrollGroupDyobj.get("country.name"), dyobj.getString("payrollregion.name") });
			addFatalErrorMessage(dataEntity, errorMsg);
		}
	}

	/**
	 * Files with a blank number need a code rule for hsas_salaryfile, looked up with the file
	 * itself as context; an empty lookup result is reported.
	 */
	private void validateExistsCodeRule(ExtendedDataEntity[] dataEntities) {
		String errorMsg = ResManager.loadKDString("人员薪资档案缺少可用的编码规则，请检查“编码规则配置”。",
				"SalaryFileSaveValidator_12", "swc-hsas-opplugin", new Object[] {});
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dy = dataEntity.getDataEntity();
			if(SWCStringUtils.isEmpty(dy.getString("number"))) {
				CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule("hsas_salaryfile", dy, null);
				if (SWCObjectUtils.isEmpty(codeRuleInfo)) {
					this.addErrorMessage(dataEntity, errorMsg);
				}
			}
		}
	}
}
