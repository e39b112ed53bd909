/*
 * Requires, when the tax switch is off, that calruleitementry holds at least one item with
 * calblock "0" and one with calblock "1", for save, submit, confirmchange and enable. validate
 * picks the records, validateSalaryItemCalBlock scans their entries, and mergeCalBlock folds each
 * row's calblock into a two-bit flag.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 个税未开启：分录中需同时存在计算区段为“税前”和“税后”的薪资项目。
 */
public class TaxSwitchOffValidator extends AbstractValidator {

	@Override
	public void validate() {
		String operateKey = getOperateKey();
		if ("save".equals(operateKey) || "submit".equals(operateKey)
				|| "confirmchange".equals(operateKey)
				|| "enable".equals(operateKey)) {
			final String msg = ResManager.loadKDString("分录中需同时存在计算区段为“税前”和“税后”的薪资项目。", "TaxSwitchOffValidator_0",
					"swc-hsas-opplugin");
			for (ExtendedDataEntity dataEntity : getDataEntities()) {
			    String aftercaltype = dataEntity.getDataEntity().getString("aftercaltype");
			    String openTaxCal = dataEntity.getDataEntity().getString("opentaxcal");
			    // aftercaltype 为 2 且个税关闭时不做此校验
			    if (!SWCStringUtils.equals("2", aftercaltype)
			            || "1".equals(openTaxCal)) {
			        validateSalaryItemCalBlock(dataEntity, msg);
                }
			}
		}
	}

	/**
	 * 校验薪资项目中，计算区段的情况：
	 * 先从前往后找到第一个有计算区段的项目，再从后往前查找；
	 * 若同时存在税前和税后项目则通过，否则报错。
	 */
	private void validateSalaryItemCalBlock(final ExtendedDataEntity dataEntity, final String msg) {
		DynamicObject entity = dataEntity.getDataEntity();
		// Together with the test in validate, only records with opentaxcal not "1" and
		// aftercaltype other than "2" reach the scan.
		if ("1".equals(entity.getString("opentaxcal"))) {
			return;
		}
		int coverFlag = 0;
		int i = 0;
		DynamicObjectCollection salaryItems = entity.getDynamicObjectCollection(CalRuleAuditValidator.CAL_RULE_ITEM_ENTRY);
		for (; i < salaryItems.size(); i++) {
			coverFlag = mergeCalBlock(salaryItems.get(i), coverFlag);
			if (coverFlag != 0) {
				break;
			}
		}
		// The backward scan stops above i, so no row is merged twice. For example, calblocks [x,
		// 0, 1] stop the first loop at i=1 with flag 1, then j=2 makes it 3 and returns. If no row
		// has calblock "0" or "1", i equals size, this loop never runs and the error is added. An
		// empty entry list also ends in the error.
		for (int j = salaryItems.size() - 1; j > i; j--) {
			coverFlag = mergeCalBlock(salaryItems.get(j), coverFlag);
			if (coverFlag == 3) {
				return;
			}
		}
		addFatalErrorMessage(dataEntity, msg);
	}

	/**
	 * 将薪资项目的计算区段信息，累积到coverFlag中。
	 * 1代表含有税前项目，2代表含有税后项目，3代表至少找到了一个税前项目和税后项目。
	 */
	private int mergeCalBlock(final DynamicObject salaryItem, final int coverFlag) {
		String calBlock = salaryItem.getString("salaryitem.calblock");
		if ("0".equals(calBlock)) {
			return coverFlag | 1;
		}
		if ("1".equals(calBlock)) {
			return coverFlag | 2;
		}
		return coverFlag;
	}
}
