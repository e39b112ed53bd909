/*
 * Checks that the salary items used by formulas are present in each record, for save, submit,
 * audit, donothing_confirmchange and confirmchange. A first pass asks CalItemGroupHelper for each
 * entity's gaps and keeps them per entity. One hsbs_salaryitem query then maps the unique codes in
 * the shared uniqueCodeList to names. dealErrorData turns each gap entry into an error message.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calitem.CalItemGroupHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description 审核时，校验公式中使用的薪酬项目，是否在计算明细中已存在
 */
public class CheckFormulaDependOnSItemValidator extends SWCDataBaseValidator {

	@Override
	public void validate() {
		super.validate();
		if ("save".equals(this.getOperateKey()) || "submit".equals(this.getOperateKey())
				|| "audit".equals(this.getOperateKey())
				|| "donothing_confirmchange".equals(this.getOperateKey())
				|| "confirmchange".equals(this.getOperateKey())) {
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			Map<String, List<String>> tempDataMap = null;
			Map<ExtendedDataEntity, Map<String, List<String>>> errorDataMap = new HashMap<>(dataEntities.length);
			DynamicObject calObj = null;
			// One list serves all entities and is passed to the helper on every call, so the later
			// query covers the whole batch at once.
			List<String> uniqueCodeList = new ArrayList<>(10);
			for (ExtendedDataEntity dataEntity : dataEntities) {
				calObj = dataEntity.getDataEntity();
				tempDataMap = CalItemGroupHelper.checkFormulaDependOnSItemIsExist(calObj, this.getEntityKey(),
						uniqueCodeList);
				if (tempDataMap != null && tempDataMap.size() > 0) {
					// Errors are keyed by entity, so two entities with the same number keep their own.
					errorDataMap.put(dataEntity, tempDataMap);
				}
			}

			// An empty list ends validation with no messages, even if errorDataMap holds entries.
			if (uniqueCodeList.size() == 0) {
				return;
			}
			SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
			String fields = "name,uniquecode";
			QFilter qFilter = new QFilter("uniquecode", "in", uniqueCodeList);
			DynamicObject[] result = salaryItemHelper.query(fields, new QFilter[] {qFilter});
			Map<String, String> salaryItemMap = new HashMap<>(result.length);
			for (DynamicObject salaryItem : result) {
				salaryItemMap.put(salaryItem.getString("uniquecode"), salaryItem.getString("name"));
			}
			// Entities are visited again in input order so each message attaches to the record
			// that produced it.
			for (ExtendedDataEntity dataEntity : dataEntities) {
				tempDataMap = errorDataMap.get(dataEntity);
				if (tempDataMap != null) {
					dealErrorData(salaryItemMap, tempDataMap, dataEntity);
				}
			}
		}
	}

	private void dealErrorData(final Map<String, String> salaryItemMap,final Map<String, List<String>> errorDataMap,
			ExtendedDataEntity dataEntity) {
		StringBuilder param = new StringBuilder();
		String msg = ResManager.loadKDString("{0}：计算公式使用的薪酬项目未全部添加，缺少{1}。",
				"CheckFormulaDependOnSItemValidator_0", "swc-hsas-opplugin");
		// Each map entry gives one message. The key fills {0}, and the names of its codes, looked
		// up in salaryItemMap and joined with '、', fill {1}. For example, codes with names X and Y
		// give "X、Y" once substring drops the trailing separator.
		for (Map.Entry<String, List<String>> entry : errorDataMap.entrySet()) {
			// param is reused across entries, so it is cleared first.
			param.setLength(0);
			for (String itemCode : entry.getValue()) {
				param.append(salaryItemMap.get(itemCode)).append('、');
			}
			addErrorMessage(dataEntity,
					MessageFormat.format(msg, entry.getKey(), param.substring(0, param.length() - 1)));
		}
	}
}
