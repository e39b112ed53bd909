/*
 * Prepares non-recurring business data records for save and submit. It loads the business item,
 * salary file, currency and value fields, registers two validators, and then normalises each
 * record inside the transaction before it is persisted. For each entity, doSaveBizData defaults
 * datasources to "1", fills in or re-rounds datavalue, and copies the organisation fields from the
 * salary file. formatDate then trims bsed to its date part. The isImport and isListOp operation
 * variables decide which of the two datavalue paths setSaveData takes.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataValidator;
import kd.swc.hsas.opplugin.validator.bizdatatpl.NonRecurBizDataValidator;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * <p>描述：HSAS_NONRECURBIZDATA实体单据数据保存</p>
 */
public class NonRecurBizDataSaveOp extends SWCDataBaseOp{
	public static final Log log = LogFactory.getLog(NonRecurBizDataSaveOp.class);
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs evt) {
		// These keys must be loaded because doSaveBizData and setSaveData read bizitem, the
		// salaryfile organisation fields and currency.amtprecision from each entity.
		evt.getFieldKeys().add("bizitem");
		evt.getFieldKeys().add("bizitem.isminvalnull");
		evt.getFieldKeys().add("bizitem.ismaxvalnull");
		evt.getFieldKeys().add("bizitem.ctrlstrategy");
		evt.getFieldKeys().add("salaryfile.person");
		evt.getFieldKeys().add("salaryfile.org");
		evt.getFieldKeys().add("salaryfile.payrollregion");
		evt.getFieldKeys().add("salaryfile.payrollgroup");
		evt.getFieldKeys().add("salaryfile.adminorg");
		evt.getFieldKeys().add("salaryfile.empgroup");
		evt.getFieldKeys().add("calperiodtype");
		evt.getFieldKeys().add("calperiod");
		evt.getFieldKeys().add("bsed");
		evt.getFieldKeys().add("bsled");
		evt.getFieldKeys().add("datavalue");
		evt.getFieldKeys().add("datasources");
		evt.getFieldKeys().add("decimalvalue");
		evt.getFieldKeys().add("datevalue");
		evt.getFieldKeys().add("currency");
		evt.getFieldKeys().add("currency.amtprecision");
		evt.getFieldKeys().add("auditstatus");
		evt.getFieldKeys().add("org");
		evt.getFieldKeys().add("payrollregion");
		evt.getFieldKeys().add("payrollgroup");
		evt.getFieldKeys().add("adminorg");
		evt.getFieldKeys().add("empgroup");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		log.info("start validate nonrecurbizdata,time:{}",System.currentTimeMillis());
		e.addValidator(new NonRecurBizDataValidator());
		e.addValidator(new BizDataValidator());
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		// Only the save and submit keys rewrite the records; any other key leaves them unchanged.
		switch (operationKey) {
			case "save":
			case "submit":
				log.info("start save nonrecurbizdata,time:{}",System.currentTimeMillis());
				doSaveBizData(dataEntities);
				formatDate(dataEntities);
				break;
			default:
				break;
		}
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		log.info("after execute nonrecurbizdata,time:{}",System.currentTimeMillis());
	}
	
	
	private void formatDate(DynamicObject[] dynamicObjects) {
		for (DynamicObject dynamicObject : dynamicObjects) {
			Date bsed = dynamicObject.getDate("bsed");
			if (bsed != null) {
				try {
					// Formatting with the day pattern drops the time part; if parsing fails, the
					// original value is written back unchanged.
					bsed = SWCDateTimeUtils.formatDateToDate(bsed, "yyyy-MM-dd");
				} catch (ParseException e) {
					log.info("NonrecurbizDataSaveOp bsed formate error!");
				}
				dynamicObject.set("bsed", bsed);
			}
		}
	}
	/**
	 * Runs before formatDate in beforeExecuteOperationTransaction, so datavalue and the org
	 * fields are set before bsed is reformatted.
	 */
	private void doSaveBizData(DynamicObject[] dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			// 薪资项目
			DynamicObject bizItem = dataEntity.getDynamicObject("bizitem");
			// 数据来源
			if ("1".equals(dataEntity.getString("datasources"))
					|| SWCStringUtils.isEmpty(dataEntity.getString("datasources"))) {
				// An empty datasources or "1" becomes "1"; any other source code is kept as it is.
				dataEntity.set("datasources", "1");
			}
			
			// isImport and isListOp stay null when the option lacks them, which sends setSaveData
			// down the import/list branch.
			String isImport = null;
			Map<String, String> variables = this.getOption().getVariables();
			if (this.getOption().containsVariable("isImport")) {
				isImport = variables.get("isImport");
			}
            String isListOp = null;
            if (this.getOption().containsVariable("isListOp")) {
                isListOp = variables.get("isListOp");
            }
			setSaveData(dataEntity, bizItem, isImport, isListOp);
			//从薪资档案带出组织等字段
			dataEntity.set("org", dataEntity.get("salaryfile.org"));
			dataEntity.set("payrollregion", dataEntity.get("salaryfile.payrollregion"));
			dataEntity.set("payrollgroup", dataEntity.get("salaryfile.payrollgroup"));
			dataEntity.set("adminorg", dataEntity.get("salaryfile.adminorg"));
			dataEntity.set("empgroup", dataEntity.get("salaryfile.empgroup"));
			
		}	
	}
	
	/**
	 * Builds datavalue as a string. Only when isImport and isListOp are both exactly "false" is it
	 * derived from the typed fields (datavalue, datevalue or decimalvalue). Otherwise an existing
	 * numeric datavalue is only re-rounded, and other types are left alone.
	 */
	private void setSaveData(DynamicObject dataEntity,DynamicObject bizItem,String isImport,String isListOp) {
		String value = null;
		long dataTypeId = bizItem.getLong("datatype.id");
		//非导入且非列表操作
		if( isImport != null && StringUtils.equals(isImport , Boolean.FALSE.toString())
				&& isListOp != null && StringUtils.equals(isListOp, Boolean.FALSE.toString())){
			if (dataTypeId == 1030L) {// 文本型
				value = dataEntity.getString("datavalue");
			} else if(dataTypeId == 1050L){// 日期型
				value = SWCDateTimeUtils.format(dataEntity.getDate("datevalue"), "yyyy-MM-dd");
			} else if(dataTypeId == 1010L || dataTypeId == 1020L) {// 数值型或金额型
				// Example: decimalvalue 12.345 with scalelimit 2 gives "12.35" after HALF_UP
				// rounding; with no scalelimit, the default scale 10 gives "12.3450000000".
				value = dataEntity.getBigDecimal("decimalvalue").toPlainString();
				Object scalelimit = bizItem.get("scalelimit");
				// 特殊处理，金额类型的数值精度取币别属性的金额精度，而不用薪资项目上设置的精度
				if(dataTypeId == 1020L) {
					// For amount items the currency precision replaces scalelimit before the
					// emptiness check below.
					scalelimit = dataEntity.getInt("currency.amtprecision");
				}
				int scale = 10;
				if(!SWCObjectUtils.isEmpty(scalelimit)){
					scale = Integer.parseInt(String.valueOf(scalelimit));
				}
				value = new BigDecimal(value).setScale(scale, RoundingMode.HALF_UP)
						.toPlainString();
			} 
			// For any data type other than the four checked above, value stays null and datavalue
			// is set to null.
			dataEntity.set("datavalue",value);
		}else {// 导入或列表操作
			if(dataTypeId == 1010L || dataTypeId == 1020L) {// 金额型或者数值型，导入需要同步精度
				// Here datavalue already holds the imported or list-entered text and must parse as
				// a BigDecimal.
				BigDecimal importValue = new BigDecimal(dataEntity.getString("datavalue"));
				Object scalelimit = bizItem.get("scalelimit");
				int scale = 10;
				if(!SWCObjectUtils.isEmpty(scalelimit)){
					scale = Integer.parseInt(String.valueOf(scalelimit));
				}
				if(dataTypeId == 1020L) {
					// Unlike the other branch, the currency precision is applied after the
					// scalelimit default, so for amount items it always wins.
					scale = dataEntity.getInt("currency.amtprecision");
				}
				dataEntity.set("datavalue",importValue.setScale(scale, RoundingMode.HALF_UP).toPlainString());
			}
		}
	}
	
}
