/*
 * Fills in derived fields on attendance business detail records during save and submit, before the
 * transaction writes them. The framework loads the listed fields and registers two validators,
 * then calls beforeExecuteOperationTransaction. That method assigns identifying numbers from a
 * batch fetched from a remote code service and builds unique codes. It copies person and employee
 * number, turns the user's input into typed value fields through doSaveAttBizData and setSaveData,
 * and finally normalises the start and end dates. The option variables isListOp and importtype
 * decide which input fields are read.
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
import kd.swc.hsas.opplugin.validator.attbizdata.AttBizDataDetailValidator;
import kd.swc.hsas.opplugin.validator.attbizdata.AttBizDataValidator;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class AttBizDataDetailSaveOp extends SWCDataBaseOp {

    /**
     * Only date parse failures are logged; the save carries on after logging.
     */
    private static final Log LOGGER = LogFactory.getLog(AttBizDataDetailSaveOp.class);
    /**
     * Prefix sent to the code service when requesting each batch of identifying numbers.
     */
    private static final String CODE_PRE_FIX = "HSAS";

    /**
     * Declares the fields the later steps read, so they are loaded onto the entities: the item's
     * data type id and scale limit, the currency precision used for rounding, and the depemp links
     * copied into person.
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

        e.addValidator(new AttBizDataDetailValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        // An empty batch returns before the code service is called.
        String opKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length <= 0) {
            return;
        }

        Map<String, String> variables = this.getOption().getVariables();
        // Only save and submit are handled; any other operation key leaves the records untouched.
        if ("save".equals(opKey) || "submit".equals(opKey)) {
            // Submit goes on only when isListOp is present and not "true", that is, a submit from
            // a single form. A list submit, or one without the variable, skips code generation and
            // value conversion entirely.
            if ("submit".equals(opKey)) {
                // 普通表单点击提交按钮才进行编码自动生成
                if (!this.getOption().containsVariable("isListOp")
                        || Boolean.TRUE.toString().equals(variables.get("isListOp"))) {
                    return;
                }
            }

            // One code is requested per record, so codeList lines up by index with dataEntities. A
            // record that already has an identifying number leaves its code unused.
            List<String> codeList = (List<String>)SWCMServiceUtils.invokeSWCService("hsbs", "IHSBSBizDataCodeService", "getBizDataCodes",
                    new Object[] { CODE_PRE_FIX, dataEntities.length });

            // 批量生成一批号码，再逐个填入单据的业务编号
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject data = dataEntities[i];
                String id = data.getString("identifynumber");
                if (SWCStringUtils.isEmpty(id)) {
                    // Example: with three records where only the second has a number, records 0
                    // and 2 take codes 0 and 2, and code 1 is discarded.
                    id = codeList.get(i);
                    data.set("identifynumber", id);
                }

                // 自动生成业务唯一编码
                long attBizItemId = data.getLong("attbizitem.id");
                // The unique code is built from the identifying number settled just above and the
                // item id, so it must follow the numbering. Records with no item (id 0) or an
                // existing code keep what they have.
                String bizUniqueCode = data.getString("bizuniquecode");
                if (attBizItemId != 0 && SWCStringUtils.isEmpty(bizUniqueCode)) {
                    bizUniqueCode = BizDataUniqueCodeUtils.getBizDataUniqueCode(id, attBizItemId);
                    data.set("bizuniquecode", bizUniqueCode);
                }
                // Person and employee number are overwritten on every save from the depemp and
                // employee references.
                data.set("person", data.get("depemp.person.id"));
                data.set("empnumber", data.get("employee.empnumber"));
            }
            // 保存业务数据
            doSaveAttBizData(dataEntities);

            // Dates are normalised only after value conversion. Both steps change the same
            // in-memory records before the transaction saves them.
            formatDate(dataEntities);
        }
    }

    /**
     * Passes each non-null start and end date through the yyyy-MM-dd pattern and writes it back.
     * On a ParseException the error is logged and the unchanged date is stored, so one bad date
     * does not stop the save.
     */
    private void formatDate(DynamicObject[] dataEntities) {
        for (final DynamicObject dataEntity : dataEntities) {
            Date attstartdate = dataEntity.getDate("attstartdate");
            Date attenddate = dataEntity.getDate("attenddate");

            if (attstartdate != null) {
                try {
                    attstartdate = SWCDateTimeUtils.formatDateToDate(attstartdate, "yyyy-MM-dd");
                } catch (final ParseException ex) {
                    AttBizDataDetailSaveOp.LOGGER.error("AttBizDataSaveOp attStartDate formate error!");
                }
                dataEntity.set("attstartdate", attstartdate);
            }
            if (attenddate != null) {
                try {
                    attenddate = SWCDateTimeUtils.formatDateToDate(attenddate, "yyyy-MM-dd");
                } catch (final ParseException ex) {
                    AttBizDataDetailSaveOp.LOGGER.error("AttBizDataSaveOp attEndDate formate error!");
                }
                dataEntity.set("attenddate", attenddate);
            }
        }
    }

    /**
     * An empty datasource defaults to "1". The option variables are then read to pick the
     * conversion path in setSaveData.
     */
    private void doSaveAttBizData(DynamicObject[] dataEntities) {

        for (DynamicObject data : dataEntities) {

            DynamicObject attBizItem = data.getDynamicObject("attbizitem");
            if (SWCStringUtils.isEmpty(data.getString("datasource"))) {
                data.set("datasource", "1");
            }

            // Only the presence of importtype matters; its value is never checked.
            boolean isImport = this.getOption().containsVariable("importtype");
            String listOp = null;
            if (this.getOption().containsVariable("isListOp")) {
                listOp = this.getOption().getVariables().get("isListOp");
            }

            setSaveData(data, attBizItem, isImport, listOp);
        }
    }

    /**
     * Converts a record's raw input into the typed field matching its item's data type and mirrors
     * the result into textvalue. Import wins: when isImport is true the text input is parsed.
     * Otherwise conversion happens only when listOp is exactly "false". For any other listOp,
     * including null, the record is left unchanged.
     */
    private void setSaveData(DynamicObject data, DynamicObject attBizItem, boolean isImport, String listOp) {
        // Without an item there is no data type, so nothing is converted.
        if (attBizItem == null) {
            return;
        }
        String value = null;
        Object numValue = null;

        long datatypeId = attBizItem.getLong("datatype.id");
        if (isImport) {

            // 导入参数影响的是文本值保存、其他根据选择的类型赋值
            value = data.getString("inputtextvalue");

            // For a 1050 item, text that fails yyyy-MM-dd parsing is logged and replaced in
            // datevalue by the current time, while textvalue keeps the raw text.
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

                // The text parsed just above must be a plain decimal string. Otherwise the
                // BigDecimal constructor throws NumberFormatException, and nothing here catches
                // it.
                Object scalelimit = attBizItem.get("scalelimit");
                // Scale order: default 10, replaced by the item's scale limit when set, and for
                // 1020 replaced again by the currency's amount precision whatever the limit is.
                int scale = 10;

                if (!SWCObjectUtils.isEmpty(scalelimit)) {
                    scale = Integer.parseInt(String.valueOf(scalelimit));
                }

                // 如果是货币类型，则取币别的精度
                if (datatypeId == 1020) {
                    scale = data.getInt("currency.amtprecision");
                }

                // Example: "2.675" at scale 2 becomes 2.68 under HALF_UP; at the default scale 10
                // it becomes 2.6750000000.
                numValue = ((BigDecimal)numValue).setScale(scale, RoundingMode.HALF_UP);
                // 货币存入金额字段，数字存入小数字段
                if (datatypeId == 1020) {
                    data.set("amountvalue", numValue);
                } else {
                    data.set("decimalvalue", numValue);
                }
                // toPlainString keeps textvalue free of exponent notation; 1E+3 at scale 2 is
                // written as 1000.00.
                value = ((BigDecimal)numValue).toPlainString();
            }
            // For other data types, textvalue is the raw import text unchanged.
            data.set("textvalue", value);

        } else if (listOp != null && StringUtils.equals(listOp, Boolean.FALSE.toString())) {

            // On a single-form save each type reads its own input field. Types not matched here
            // leave value null, so textvalue is cleared.
            if (datatypeId == 1030L) {
                value = data.getString("inputtextvalue");
            } else if (datatypeId == 1050L) {
                // datevalue keeps the full Date, and textvalue gets it formatted as yyyy-MM-dd.
                numValue = data.getDate("inputdatevalue");
                data.set("datevalue", numValue);
                value = SWCDateTimeUtils.format((Date)numValue, "yyyy-MM-dd");
            } else if (datatypeId == 1010L || datatypeId == 1020L) {
                numValue = data.getBigDecimal("inputdecimalvalue");
                // 查询当前考勤item的小数点精度,默认为10
                Object scalelimit = attBizItem.get("scalelimit");
                // 如果是货币类型，则取币别的精度
                if (datatypeId == 1020L) {
                    // For 1020 the currency precision replaces the item's scale limit before the
                    // default-of-10 check, so the limit is not used. The int is read back through
                    // String.valueOf.
                    scalelimit = data.getInt("currency.amtprecision");
                }
                int scale = 10;
                if (!SWCObjectUtils.isEmpty(scalelimit)) {
                    scale = Integer.parseInt(String.valueOf(scalelimit));
                }

                // Rounding and field choice follow the import path: 1020 goes to amountvalue, 1010
                // to decimalvalue, and the plain string to textvalue.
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
