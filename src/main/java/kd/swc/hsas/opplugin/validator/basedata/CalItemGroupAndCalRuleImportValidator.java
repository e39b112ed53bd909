/*
 * Validates the salary item rows of calculation rules and item groups on the save, submit, audit
 * and confirm-change operations. validate first runs the base checks, then passes each record to
 * checkEntryData, except drafts being submitted outside the detail view. checkEntryData walks the
 * rows in order, rejects duplicate salary items and checks that the data source and the formula
 * agree. Rows whose data source is a formula ("1") then go to checkFormulaStatus. A failing row
 * skips its remaining checks, but later rows are still examined.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪酬项目构成及计算公式导入校验器
 *
 */
public class CalItemGroupAndCalRuleImportValidator extends SWCDataBaseValidator {
	
	@Override
	public void validate() {
		super.validate();

		Map<String, String> variables = getOption().getVariables();
		// Any other operation key gets only the base checks.
		if (SWCStringUtils.equals("save", getOperateKey()) || SWCStringUtils.equals("submit", getOperateKey())
				|| SWCStringUtils.equals("audit", getOperateKey()) ||
				"donothing_confirmchange".equals(getOperateKey()) || "confirmchange".equals(getOperateKey())) {
			ExtendedDataEntity[] dataEntities = getDataEntities();
			for (ExtendedDataEntity dataEntity : dataEntities) {
				// 提交不校验草稿数据
				if (SWCStringUtils.equals("submit", getOperateKey()) && checkIsDraft(dataEntity, variables.containsKey("isDetail"))) {
					continue;
				}
				checkEntryData(dataEntity);
			}
		}
		
	}
	
	/**
	 * 校验分录数据
	 * 
	 * @param dataEntity
	 */
	private void checkEntryData(ExtendedDataEntity dataEntity) {
		DynamicObject data = dataEntity.getDataEntity();
		DynamicObjectCollection entryentityColl = null;
		// Calculation rules keep their rows in calruleitementry; every other entity key falls back
		// to entryentity.
		String entity = getEntityKey();
		if (SWCStringUtils.equals(entity, "hsas_calrule")) {
			entryentityColl = data.getDynamicObjectCollection("calruleitementry");
		} else {
			entryentityColl = data.getDynamicObjectCollection("entryentity");
		}
		// An empty row list yields one error and stops, since there is nothing to check row by
		// row.
		if (entryentityColl == null || entryentityColl.size() == 0) {
			addErrorMessage(dataEntity, ResManager.loadKDString("请填写“薪酬项目构成及计算公式”。",
					"CalItemGroupSaveValidator_0", "swc-hsas-opplugin"));
			return;
		}
		// Maps each salary item id to the 1-based row where it first appeared. If rows 1 and 3
		// share an item, row 3 is reported as duplicating row 1.
		Map<Long, Integer> salaryItemMap = new HashMap<>(entryentityColl.size());
		Long salaryItemId;
		Integer tempIndex;
		int index = 0;
		DynamicObject formula;
		for (DynamicObject entry : entryentityColl) {
			index++;
			salaryItemId = entry.getLong("salaryitem.id");
			// 分录薪酬项目重复性校验
			tempIndex = salaryItemMap.get(salaryItemId);
			if (null != tempIndex) {
				addErrorMessage(dataEntity,
						MessageFormat.format(
								ResManager.loadKDString("第{0}行分录，薪酬项目与第{1}行分录的薪酬项目重复。",
										"CalItemGroupAndCalRuleImportValidator_2", "swc-hsas-opplugin"),
								index, tempIndex));
				// A duplicate row is not stored in the map, so any later duplicates are still
				// reported against the first occurrence.
				continue;
			} 
			salaryItemMap.put(salaryItemId, index);
			formula = entry.getDynamicObject("formula");
			if (formula == null && ("1").equals(entry.getString("datasource"))) {
				addErrorMessage(dataEntity,
						String.format(Locale.ROOT, ResManager.loadKDString("第%s行分录，数据来源为计算公式时，计算公式不能为空。",
								"CalItemGroupAndCalRuleImportValidator_5", "swc-hsas-opplugin"), index));
				continue;
			} else if (formula != null && ("1").equals(entry.getString("datasource"))
					&& !SWCStringUtils.equals(String.valueOf(salaryItemId), formula.getString("salaryitem.id"))) {
				addErrorMessage(dataEntity,
						String.format(Locale.ROOT,
								ResManager.loadKDString("第%s行分录，数据来源为计算公式时，填写的薪酬项目与计算公式基本信息中的薪酬项目不一致。",
										"CalItemGroupAndCalRuleImportValidator_0", "swc-hsas-opplugin"),
								index));
				continue;
			} else if (formula != null && !("1").equals(entry.getString("datasource"))) {
				addErrorMessage(dataEntity,
						ResManager.loadKDString("第{0}行分录，数据来源不是计算公式时，不能维护计算公式。",
								"CalItemGroupAndCalRuleImportValidator_3", "swc-hsas-opplugin", index));
				continue;
			}
			if (checkFormulaStatus(entry, dataEntity, index)) {
				continue;
			}
		}
	}
	

	/**
	 * @param entry        分录
	 * @param dataEntity   当前分录头数据
	 * @param index        当前分录第几行数据
	 */
	private boolean checkFormulaStatus(DynamicObject entry, ExtendedDataEntity dataEntity, int index) {
		// Rows not sourced from a formula have no formula to check and pass.
		if(!("1").equals(entry.getString("datasource"))) {
			return false;
		}
 		// Status is checked before enablement, so a formula that is neither audited ("C") nor
 		// enabled ("1") reports only the status error.
 		if (!"C".equals(entry.getString("formula.status"))) {
			addErrorMessage(dataEntity,
					String.format(Locale.ROOT, ResManager.loadKDString("第%s行分录，计算公式的数据状态不是已审核状态。",
							"CalItemGroupAndCalRuleImportValidator_6", "swc-hsas-opplugin"), index));
			return true;
		}else if (!"1".equals(entry.getString("formula.enable"))) {
			addErrorMessage(dataEntity,
					String.format(Locale.ROOT, ResManager.loadKDString("第%s行分录，计算公式的使用状态不是可用状态。",
							"CalItemGroupAndCalRuleImportValidator_7", "swc-hsas-opplugin"), index));
			return true;
		}
		return false;
	}
	
	
	/**
	 * 当前是否草稿单据
	 * isdraft 为 true 已保存/起草数据 不需要校验
	 */
	private boolean checkIsDraft(ExtendedDataEntity extendedDataEntity, boolean isDetail) {
		// 非详情界面才校验
		if(!isDetail && extendedDataEntity.getDataEntity().getBoolean("isdraft")) {
			return true;
		}
		return false;
	}
}
