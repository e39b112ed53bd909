/*
 * Fills in derived fields on attendance business summary records during save and submit, just
 * before the transaction writes them. After the listed fields are loaded and the shared and
 * summary validators are registered, beforeExecuteOperationTransaction takes one batch of
 * identifying numbers from a remote code service. It hands the numbers out by index, derives
 * unique codes and copies person and employee number. It then converts input values through
 * doSaveAttBizData and setSaveData and normalises the start and end dates last. The isListOp and
 * importtype option variables choose which input fields feed the conversion.
 */
package kd.swc.hsas.opplugin.web.attbizdata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.common.utils.BizDataUniqueCodeUtils;
import kd.swc.hsas.opplugin.validator.attbizdata.AttBizDataSummaryValidator;
import kd.swc.hsas.opplugin.validator.attbizdata.AttBizDataValidator;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class AttBizDataSummarySaveOp extends SWCDataBaseOp {

    /**
     * Logs date parse failures; none of them stop the save.
     */
    private static final Log LOGGER = LogFactory.getLog(AttBizDataSummarySaveOp.class);
    /**
     * Prefix under which the code service issues identifying numbers.
     */
    private static final String CODE_PRE_FIX = "HSAS";

    /**
     * Loads the fields read later, among them the item's data type id and scale limit, the
     * currency precision and the depemp person and employee links.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("identifynumber");
        e.getFieldKeys().add("attbizitem");
        e.getFieldKeys().add("attbizitem.isminvalnull");
        e.getFieldKeys().add("attbizitem.ismaxvalnull");
        e.getFieldKeys().add("attbizitem.ctrlstrategy");
        e.getFieldKeys().add("attbizitem.datatype.id");
        e.getFieldKeys().add("attbizitem.scalelimit");
        e.getFieldKeys().add("employee");
        e.getFieldKeys().add("person");
        e.getFieldKeys().add("depemp");
        e.getFieldKeys().add("depemp.person.id");
        e.getFieldKeys().add("depemp.person.name");
        e.getFieldKeys().add("depemp.employee.id");
        e.getFieldKeys().add("adminorg");
        e.getFieldKeys().add("bizuniquecode");
        e.getFieldKeys().add("attstartdate");
        e.getFieldKeys().add("attenddate");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("currency.amtprecision");
        e.getFieldKeys().add("auditstatus");
        e.getFieldKeys().add("datasource");
        e.getFieldKeys().add("usagecount");
        e.getFieldKeys().add("nocounttimes");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AttBizDataValidator());

        e.addValidator(new AttBizDataSummaryValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Nothing to do for an empty batch, so no codes are requested.
        String opKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length <= 0) {
            return;
        }

        Map<String, String> variables = this.getOption().getVariables();
        // Operation keys other than save and submit pass through unchanged.
        if ("save".equals(opKey) || "submit".equals(opKey)) {
            // A submit counts only when isListOp exists and is not "true"; a list submit, or a
            // submit without the variable, returns before any numbering or conversion.
            if ("submit".equals(opKey)) {
                // 普通表单点击提交按钮才进行编码自动生成
                if (!this.getOption().containsVariable("isListOp")
                        || Boolean.TRUE.toString().equals(variables.get("isListOp"))) {
                    return;
                }
            }

            // The batch size equals the record count, so code i belongs to record i. It is
            // consumed only when that record's identifying number is empty.
            List<String> codeList = (List<String>)SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSBizDataCodeService", "getBizDataCodes",
                    new Object[] { CODE_PRE_FIX, dataEntities.length });

            // 批量生成一批号码，再逐个填入单据的业务编号
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject data = dataEntities[i];
                String id = data.getString("identifynumber");
                if (SWCStringUtils.isEmpty(id)) {
                    // Example: of two records, if the first already has a number, only the second
                    // takes a code, namely codeList.get(1).
                    id = codeList.get(i);
                    data.set("identifynumber", id);
                }

                // 自动生成业务唯一编码
                long attBizItemId = data.getLong("attbizitem.id");
                // The unique code combines the identifying number fixed above with the item id, so
                // this step must come after numbering. It is skipped when the item id is 0 or a
                // code already exists.
                String bizUniqueCode = data.getString("bizuniquecode");
                if (attBizItemId != 0 && SWCStringUtils.isEmpty(bizUniqueCode)) {
                    bizUniqueCode = BizDataUniqueCodeUtils.getBizDataUniqueCode(id, attBizItemId);
                    data.set("bizuniquecode", bizUniqueCode);
                }
                // Person always follows depemp's person, and empnumber follows the employee
                // reference, replacing any earlier values.
                data.set("person", data.get("depemp.person.id"));
                data.set("empnumber", data.get("employee.empnumber"));
            }
            // 保存业务数据
            doSaveAttBizData(dataEntities);

            // Date normalisation comes after conversion, on the same in-memory records.
            formatDate(dataEntities);
        }
    }

    /**
     * Each non-null start or end date is passed through the yyyy-MM-dd pattern and written back.
     * If that fails, the error is logged and the original date stays.
     */
    private void formatDate(DynamicObject[] dataEntities) {
        for (final DynamicObject dataEntity : dataEntities) {
            Date attstartdate = dataEntity.getDate("attstartdate");
            Date attenddate = dataEntity.getDate("attenddate");

            if (attstartdate != null) {
                try {
                    attstartdate = SWCDateTimeUtils.formatDateToDate(attstartdate, "yyyy-MM-dd");
                } catch (final ParseException ex) {
                    AttBizDataSummarySaveOp.LOGGER.error("AttBizDataSaveOp attStartDate formate error!");
                }
                dataEntity.set("attstartdate", attstartdate);
            }
            if (attenddate != null) {
                try {
                    attenddate = SWCDateTimeUtils.formatDateToDate(attenddate, "yyyy-MM-dd");
                } catch (final ParseException ex) {
                    AttBizDataSummarySaveOp.LOGGER.error("AttBizDataSaveOp attEndDate formate error!");
                }
                dataEntity.set("attenddate", attenddate);
            }
        }
    }

    /**
     * Sets datasource to "1" when empty, then reads the option variables that steer setSaveData.
     */
    private void doSaveAttBizData(DynamicObject[] dataEntities) {

        for (DynamicObject data : dataEntities) {

            DynamicObject attBizItem = data.getDynamicObject("attbizitem");
            if (SWCStringUtils.isEmpty(data.getString("datasource"))) {
                data.set("datasource", "1");
            }

            // True whenever importtype is present, whatever its value.
            boolean isImport = this.getOption().containsVariable("importtype");
            String listOp = null;
            if (this.getOption().containsVariable("isListOp")) {
                listOp = this.getOption().getVariables().get("isListOp");
            }

            setSaveData(data, attBizItem, isImport, listOp);
        }
    }

    /**
     * Writes the typed value field for the item's data type and keeps a text copy in textvalue.
     * Import takes priority over form input. Without import, only listOp equal to "false" triggers
     * conversion; any other listOp, null included, leaves the record as it is.
     */
    private void setSaveData(DynamicObject data, DynamicObject attBizItem, boolean isImport, String listOp) {
        // No item, no data type: the record is left as loaded.
        if (attBizItem == null) {
            return;
        }
        String value = null;
        Object numValue = null;

        long datatypeId = attBizItem.getLong("datatype.id");
        if (isImport) {

            // 导入参数影响的是文本值保存、其他根据选择的类型赋值
            value = data.getString("inputtextvalue");

            // For a 1050 item, unparseable text gives datevalue the current time after logging,
            // while textvalue still gets the raw text.
            if (datatypeId == 1050L) {

                try {
                    numValue = SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd");
                } catch (Exception e) {
                    LOGGER.error("parse date value error", e);
                    numValue = new Date();
                }
                data.set("datevalue", numValue);
            } else if (datatypeId == 1010L || datatypeId == 1020) {
                // 查询当前考勤item的小数点精度,默认为10
                numValue = new BigDecimal(value);

                // The text from the line above must parse as a decimal; BigDecimal throws
                // NumberFormatException otherwise, and nothing here catches it.
                Object scalelimit = attBizItem.get("scalelimit");
                // Scale starts at 10, becomes the item's limit when one is set, and for 1020
                // becomes the currency precision instead.
                int scale = 10;

                if (!SWCObjectUtils.isEmpty(scalelimit)) {
                    scale = Integer.parseInt(String.valueOf(scalelimit));
                }

                // 如果是货币类型，则取币别的精度
                if (datatypeId == 1020) {
                    scale = data.getInt("currency.amtprecision");
                }

                // Example: "7.125" at scale 2 rounds HALF_UP to 7.13; at scale 10 it becomes
                // 7.1250000000.
                numValue = ((BigDecimal)numValue).setScale(scale, RoundingMode.HALF_UP);
                // 货币存入金额字段，数字存入小数字段
                if (datatypeId == 1020) {
                    data.set("amountvalue", numValue);
                } else {
                    data.set("decimalvalue", numValue);
                }
                // toPlainString avoids exponent notation in textvalue; 5E+2 at scale 1 gives
                // 500.0.
                value = ((BigDecimal)numValue).toPlainString();
            }
            // For data types not matched above, textvalue is the import text as given.
            data.set("textvalue", value);

        } else if (listOp != null && StringUtils.equals(listOp, Boolean.FALSE.toString())) {

            // On a single-form save each type reads its own input field. Unmatched types leave
            // value null, which clears textvalue.
            if (datatypeId == 1030L) {
                value = data.getString("inputtextvalue");
            } else if (datatypeId == 1050L) {
                // datevalue takes the full Date, and textvalue its yyyy-MM-dd form.
                numValue = data.getDate("inputdatevalue");
                data.set("datevalue", numValue);
                value = SWCDateTimeUtils.format((Date)numValue, "yyyy-MM-dd");
            } else if (datatypeId == 1010L || datatypeId == 1020L) {
                numValue = data.getBigDecimal("inputdecimalvalue");
                // 查询当前考勤item的小数点精度,默认为10
                Object scalelimit = attBizItem.get("scalelimit");
                // 如果是货币类型，则取币别的精度
                if (datatypeId == 1020L) {
                    // For 1020 the currency precision overrides the item limit before the default
                    // check, so the limit plays no part. The int goes through String.valueOf and
                    // back to an int.
                    scalelimit = data.getInt("currency.amtprecision");
                }
                int scale = 10;
                if (!SWCObjectUtils.isEmpty(scalelimit)) {
                    scale = Integer.parseInt(String.valueOf(scalelimit));
                }

                // Same rounding and targets as the import path: 1020 to amountvalue, 1010 to
                // decimalvalue, and the plain string to textvalue.
                numValue = ((BigDecimal)numValue).setScale(scale, RoundingMode.HALF_UP);
                // 货币存入金额字段，数字存入小数字段
                if (datatypeId == 1020L) {
                    data.set("amountvalue", numValue);
                } else {
                    data.set("decimalvalue", numValue);
                }
                value = ((BigDecimal)numValue).toPlainString();
            }
            data.set("textvalue", value);
        }
    }
}
