/*
 * Validates salary calculation rules for save, submit, audit and confirmchange. For each record
 * with a non-empty calruleitementry, checkEntryData runs the per-row rules and then
 * setConfirmNoFormulaMsg checks the totalsalary and netsalary items. Most problems go through
 * addErrorMessage, but the missing-formula checks on those two items use addFatalErrorMessage.
 * When opentaxcal is "1", checkEntryData also rewrites datasource and allowresultcover on rows
 * whose item has taxtag "2", so the entries are changed as well as checked.
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * @Description:计算规则审核校验器
 */
public class CalRuleAuditValidator extends SWCDataBaseValidator {

    public static final Log logger = LogFactory.getLog(CalRuleAuditValidator.class);
	private static final String TOTAL_SALARY = "totalsalary";
	private static final String NET_SALARY = "netsalary";
	/**
	 * Public so TaxSwitchOffValidator can read the same entry collection.
	 */
	public static final String CAL_RULE_ITEM_ENTRY = "calruleitementry";
    public static final String HSAS_OPP_PLUGIN_MODULE = "swc-hsas-opplugin";

    /**
     * 总薪资项目(totalsalary),净薪资项目(netsalary)提示不能设置为确认无公式
     * @param extendedDataEntity
     */
	private void setConfirmNoFormulaMsg(ExtendedDataEntity extendedDataEntity){
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		DynamicObject totalSalaryItem = dataEntity.getDynamicObject(TOTAL_SALARY);
		DynamicObject netSalaryItem = dataEntity.getDynamicObject(NET_SALARY);
		// If either item is not set on the rule, nothing is checked.
		if(Objects.nonNull(totalSalaryItem) && Objects.nonNull(netSalaryItem)){
			String totalSalaryItemNumber = totalSalaryItem.getString("number");
			String netSalaryItemNumber = netSalaryItem.getString("number");
			DynamicObjectCollection calruleitementry = dataEntity.getDynamicObjectCollection("calruleitementry");
			boolean hasSetupTotalSalary = false;
			boolean hasSetupNetSalary = false;
			// A flag is set once any row whose salaryitem.number matches that item has a null
			// formula.number, even if another matching row has a formula.
			for(DynamicObject dynamicObject : calruleitementry){
				if(totalSalaryItemNumber.equals(dynamicObject.getString("salaryitem.number")) && dynamicObject.getString("formula.number") == null){
					hasSetupTotalSalary = true;
				}
				if(netSalaryItemNumber.equals(dynamicObject.getString("salaryitem.number")) && dynamicObject.getString("formula.number") == null){
					hasSetupNetSalary = true;
				}
			}
			// Both flags produce one combined message. Otherwise one message names whichever item
			// lacks a formula, with the item names filled into the loaded text.
			if(hasSetupNetSalary && hasSetupTotalSalary){
				addFatalErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString("总薪资项目“{0}”、净薪资项目“{1}”未设置“计算公式”。","CalRuleAuditValidator_6",HSAS_OPP_PLUGIN_MODULE),totalSalaryItem.getString("name"),netSalaryItem.getString("name")));
			}else if(hasSetupTotalSalary){
				addFatalErrorMessage(extendedDataEntity, String.format(Locale.ROOT,ResManager.loadKDString("总薪资项目“%s”未设置“计算公式”。","CalRuleAuditValidator_3",HSAS_OPP_PLUGIN_MODULE),totalSalaryItem.getString("name")));
			}else if(hasSetupNetSalary){
				addFatalErrorMessage(extendedDataEntity, String.format(Locale.ROOT,ResManager.loadKDString("净薪资项目（%s）未设置计算公式。","CalRuleAuditValidator_4",HSAS_OPP_PLUGIN_MODULE),netSalaryItem.getString("name")));
			}
		}
	}

	@Override
	public void validate() {
		super.validate();
		if ("save".equals(getOperateKey()) || "submit".equals(getOperateKey()) || "audit".equals(this.getOperateKey())
				|| "confirmchange".equals(this.getOperateKey())) {
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject dynamicObject = dataEntity.getDataEntity();
				DynamicObjectCollection entryentityColl = (DynamicObjectCollection) dynamicObject.get(CAL_RULE_ITEM_ENTRY);
				// Records with no entries skip both checks, including the totalsalary/netsalary
				// one.
				if (CollectionUtils.isEmpty(entryentityColl)) {
					continue;
				}
				checkEntryData(dataEntity, entryentityColl,dynamicObject);
				//添加总薪资项目(totalsalary),净薪资项目(netsalary)提示不能设置为确认无公式
				setConfirmNoFormulaMsg(dataEntity);
			}
		}
	}

	private void checkEntryData(final ExtendedDataEntity dataEntity, DynamicObjectCollection entryentityColl, final DynamicObject calRuleObj) {

		// index is 1-based because it is incremented before each row's checks, so the first row
		// reports 1 in the {0} placeholder.
		int index = 0;
		boolean haveNoItemForPreTax = false;
		boolean haveNoItemForAfterTax = false;
		boolean haveSourceItem = false;
		boolean haveResultItem= false;
		String openTaxCal = calRuleObj.getString("opentaxcal");
		String errorMsg;
		for (DynamicObject entry : entryentityColl) {
			index++;
			//数据类型不为金额时，不允许为实发项目
			String datatypeNumber = entry.getString("salaryitem.datatype.number");
			boolean ispayoutitem = entry.getBoolean("ispayoutitem");

			// isconvert "2" is allowed only with datasource "1". For example, row 2 with
			// datasource "3" and isconvert "2" gets this error.
			if (!"1".equals(entry.getString("datasource")) && "2".equals(entry.getString("isconvert"))) {
				errorMsg = ResManager.loadKDString("第{0}行分录，只有数据来源为计算公式时，分段折算策略才能设置为启用折算规则。", "CalRuleAuditValidator_2", HSAS_OPP_PLUGIN_MODULE, index);
				addErrorMessage(dataEntity, errorMsg);
			}

			// A customprorationrule.id of 0 is treated as no rule chosen.
			if (SWCStringUtils.equals(entry.getString("isconvert"), "2") && entry.getLong("customprorationrule.id") == 0) {
				errorMsg = ResManager.loadKDString("第{0}行分录，分段折算策略设置为启用折算规则，分段折算规则不能为空。", "CalRuleSaveValidator_5",
						HSAS_OPP_PLUGIN_MODULE, index);
				addErrorMessage(dataEntity, errorMsg);
			}

			// Each row sets exactly one of the four flags. taxtag is tested first, then calblock,
			// and a row matching neither counts toward haveNoItemForAfterTax.
			if (SWCStringUtils.equals(entry.getString("salaryitem.taxtag"), "2")) {
				haveResultItem = true;

			} else if(SWCStringUtils.equals(entry.getString("salaryitem.taxtag"), "1")) {
				haveSourceItem = true;

			} else if(SWCStringUtils.equals(entry.getString("salaryitem.calblock"), "0")) {
				haveNoItemForPreTax = true;

			} else {
				haveNoItemForAfterTax = true;
			}


			// This return ends checkEntryData, not just this row, so later rows and the closing
			// four-flag check are skipped. Flags from earlier rows stay set but are never read.
			if (ispayoutitem && !"1020_S".equals(datatypeNumber)) {
				errorMsg = ResManager.loadKDString("第{0}行分录，只能将数据类型为金额的薪酬项目设置为实发项目。", "CalRuleAuditValidator_5", HSAS_OPP_PLUGIN_MODULE, index);
				addErrorMessage(dataEntity, errorMsg);
				return;
			}
			// A null bsed on the rule likewise ends the whole method at the first row that gets
			// this far.
			Date bsed = dataEntity.getDataEntity().getDate("bsed");
			if (Objects.isNull(bsed)) {
				return;
			}
			//生效日期为空，表示没有公式
			Date formulaBsed = entry.getDate("formula.firstbsed");
            // dayBefore compares the rule's bsed with the formula's firstbsed. Rows with a null
            // firstbsed are passed over, as the comment above says.
            if (formulaBsed != null && SWCDateTimeUtils.dayBefore(bsed, formulaBsed)) {
				errorMsg = ResManager.loadKDString("当前计算规则模板内存在尚未生效的计算公式，可能会导致计算错误，请重新选择公式或调整公式的最初生效日期:第{0}行分录，请填写正确的计算公式。", "CalRuleSaveValidator_9",
                        HSAS_OPP_PLUGIN_MODULE, index);
                addErrorMessage(dataEntity, errorMsg);
            }

			// 校验个税计算开关
			if (SWCStringUtils.equals(openTaxCal, "0")) {
				// 个税计算开关未开启
				String dataSource = entry.getString("datasource");
				if (SWCStringUtils.equals(dataSource, "6")) {
					String salaryItemName = entry.getString("salaryitem.name");
					errorMsg = ResManager.loadKDString("第{0}行{1}，个税计算开关未开启数据来源请选择计算公式/结果覆盖。", "CalRuleSaveValidator_14",
							HSAS_OPP_PLUGIN_MODULE, index, salaryItemName);
					addErrorMessage(dataEntity, errorMsg);
				}
			} else if (SWCStringUtils.equals(openTaxCal, "1")) {
				// 个税计算开关开启
				String taxTag = entry.getString("salaryitem.taxtag");
				if (SWCStringUtils.equals(taxTag, "2")) {
					// These calls modify the entry object in place, so later steps of the
					// operation see datasource "6" and allowresultcover "0" on every taxtag "2"
					// row.
					entry.set("datasource", "6");
					entry.set("allowresultcover", "0");
				} else if (SWCStringUtils.equals(taxTag, "0") || SWCStringUtils.equals(taxTag, "1")) {
					String dataSource = entry.getString("datasource");
					if (SWCStringUtils.equals(dataSource, "6")) {

						// Unlike the other row errors, this message carries no row index.
						errorMsg = ResManager.loadKDString("个税计算开关开启时，当薪酬项目的“个税标签”不等于“个税结果项目”时，不能选择“数据来源”等于“个税云服务”。", "CalRuleSaveValidator_15",
								HSAS_OPP_PLUGIN_MODULE);
						addErrorMessage(dataEntity, errorMsg);
					}

				}
			}
		}

		// 个税计算开关开启且区域类型为2时，校验各类项目是否齐全
		if (SWCStringUtils.equals(openTaxCal, "1")) {
			String areaType = calRuleObj.getString("areatype");
			if (SWCStringUtils.equals(areaType, "2")) {

				// The flags are read only here, after the loop. With openTaxCal "1" and areaType
				// "2", lacking any one of the four kinds adds a single error for the record.
				if (!(haveResultItem && haveSourceItem && haveNoItemForAfterTax && haveNoItemForPreTax)) {
					errorMsg = ResManager.loadKDString("计算规则中，至少包含一个税前的非个税项目、税前的个税源项目、税后的个税结果项目、税后的非个税项目。",
							"CalRuleSaveValidator_12", HSAS_OPP_PLUGIN_MODULE);
					addErrorMessage(dataEntity, errorMsg);
				}
			}
		}

	}

}
