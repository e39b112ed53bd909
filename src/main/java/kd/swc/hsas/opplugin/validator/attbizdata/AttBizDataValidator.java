/*
 * Checks attendance business data records before they are saved, submitted or unaudited, adding a
 * fatal message to each record that breaks a rule. validate dispatches on the operation key: save
 * and submit go to saveValidator, which runs either the import path or the per-record form checks,
 * and unaudit goes to checkUnAuditData. The import path first loads employment records for all
 * rows in one batch, filtered by the current user's permitted admin orgs. It then fills each row's
 * employment, person and admin org before checking the item, the value and the attendance dates.
 * The value checks are chosen by the item's data type id and share range, precision, currency and
 * length helpers, each of which adds its own message and returns false so callers stop at the
 * first failure.
 */
package kd.swc.hsas.opplugin.validator.attbizdata;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.attbizdata.AttBizDataListHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * Validator for attendance business data; each rule failure is recorded through addMessage at
 * FatalError level against the offending record.
 */
public class AttBizDataValidator extends SWCDataBaseValidator {
    private static final Log log = LogFactory.getLog(AttBizDataValidator.class);

    /**
     * Accepts an optional leading minus, one or more digits and an optional dot followed by one or
     * more digits; for example "12" and "-3.50" match, while "1.", ".5", "+1" and "1e3" do not, so
     * only plain decimal notation reaches the BigDecimal parse.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?");

    @Override
    public void validate() {
        // Start time for the total-duration log at the end of validate, which covers whichever
        // branch ran.
        long currentTime = System.currentTimeMillis();
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        log.info("AttBizDataValidator batch size is:{}", dataEntities.length);

        // Only save, submit and unaudit have rules here; any other operation key passes through
        // with no messages.
        switch (operateKey) {
            case "save":
            case "submit":
                // Separate timer so the save and submit checks get their own duration in the log.
                long startTime = System.currentTimeMillis();
                this.saveValidator(dataEntities);
                log.info("AttBizDataValidator saveValidator total use time:{}", System.currentTimeMillis() - startTime);
                break;
            case "unaudit":
                this.checkUnAuditData(dataEntities);
                break;
            default:
                break;
        }

        log.info("AttBizDataValidator total use time:{}", System.currentTimeMillis() - currentTime);
    }

    /**
     * Chooses between import checks and per-record form checks from the operation's option
     * variables.
     */
    private void saveValidator(ExtendedDataEntity[] dataEntities) {
        Map<String, String> variables = this.getOption().getVariables();
        // The presence of the importtype variable alone selects the import path; its value is not
        // read.
        if (variables.containsKey("importtype")) {
            this.importValidator(dataEntities);
        } else if (!this.getOption().containsVariable("isListOp")
                || Boolean.TRUE.toString().equals(this.getOption().getVariables().get("isListOp"))) {
            // list operations are not validated here
        } else {
            // Reached only when the option carries isListOp with a value other than "true". The
            // attendance date order is checked only when the value checks pass, and each check
            // stops at its first failure, so a record gets at most one message from this loop.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                String personName = data.getString("depemp.person.name");
                String attBizItemName = data.getString("attbizitem.name");
                if (this.checkSaveValue(dataEntity, data, personName, attBizItemName)) {
                    this.checkAttDate(dataEntity, personName, attBizItemName);
                }
            }
        }
    }

    /**
     * Checks the typed input field that fits the item's data type id and returns false once a
     * check has added a message. A record with no item passes, as does an item whose type id is
     * none of 1010, 1020, 1030 or 1050.
     */
    private boolean checkSaveValue(ExtendedDataEntity dataEntity, DynamicObject data, String personName,
        String attBizItemName) {
        DynamicObject attBizItem = data.getDynamicObject("attbizitem");
        if (SWCObjectUtils.isEmpty(attBizItem)) {
            return true;
        }
        long dataTypeId = attBizItem.getLong("datatype.id");
        // Type id 1030 is checked as text against the item's length limit.
        if (dataTypeId == 1030L) {
            String value = data.getString("inputtextvalue");
            if (!this.checkTextValue(dataEntity, value, personName, attBizItem)) {
                return false;
            }
        } else if (dataTypeId == 1010L) {
            BigDecimal value = data.getBigDecimal("inputdecimalvalue");
            if (!this.checkMaxValAndMinVal(dataEntity, personName, attBizItem, attBizItemName, value)) {
                return false;
            }
        } else if (dataTypeId == 1050L) {
            Date value = data.getDate("inputdatevalue");
            if (!this.checkDateValue(dataEntity, personName, attBizItem, value)) {
                return false;
            }
        } else if (1020L == dataTypeId) {
            BigDecimal value = data.getBigDecimal("inputdecimalvalue");
            if (!this.checkMaxValAndMinVal(dataEntity, personName, attBizItem, attBizItemName, value)) {
                return false;
            }

            if (!this.checkCurrency(dataEntity, personName, data, attBizItem, attBizItemName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 校验上输入的币种是否合法
     */
    private boolean checkCurrency(ExtendedDataEntity dataEntity, String personName, DynamicObject data,
        DynamicObject attBizItem, String attBizItemName) {
        // 判断是否输入币种
        DynamicObject usedCurrency = data.getDynamicObject("currency");
        // A missing currency is rejected before the allowed-currency lookup, which dereferences
        // usedCurrency.
        if (usedCurrency == null) {
            String errorMsg = ResManager.loadKDString("{0}的{1}数据类型为金额，必须填写币种.货币代码。",
                "AttBizDataValidator_24", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        // 判断输入的币种是否在可输入币种范围内
        DynamicObjectCollection currencys = attBizItem.getDynamicObjectCollection("currency");
        // Keys are the ids of the currency base data referenced by each entry of the item's
        // currency collection; only the keys are used, for the membership test below.
        Map<Long, DynamicObject> currencyMap = new HashMap<>(currencys.size());
        for (DynamicObject currency : currencys) {
            currencyMap.put(currency.getDynamicObject("fbasedataid").getLong("id"), currency);
        }
        // An item with no configured currencies accepts any currency, provided one was entered.
        if (currencys.size() > 0) {
            boolean isMatch = currencyMap.containsKey(usedCurrency.getLong("id"));
            if (!isMatch) {
                String errorMsg = ResManager.loadKDString("{0}的{1}币种必须根据考勤业务项目中可输入币种进行选择。",
                    "AttBizDataValidator_25", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }

        return true;
    }

    /**
     * 校验金额的小数位数是否在币种精度内
     */
    private boolean checkAmountAccuracy(ExtendedDataEntity dataEntity, String personName, DynamicObject data,
        BigDecimal value) {
        // Reads the currency without a null check, so it relies on checkCurrency having rejected a
        // missing currency first, which is the order checkImportValue uses.
        DynamicObject usedCurrency = data.getDynamicObject("currency");
        int amtprecision = usedCurrency.getInt("amtprecision");
        // Scale counts written decimal places, trailing zeros included: with amtprecision 2,
        // "10.50" has scale 2 and passes, while "10.500" has scale 3 and fails although it is the
        // same amount.
        int scale = value.scale();
        if (scale > amtprecision) {
            String errorMsg = ResManager.loadKDString("{0}：值需在数据精度要求“{1}位小数”内。", "AttBizDataValidator_2",
                "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, amtprecision);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * Checks the value against the item's bounds, where the isminvalnull and ismaxvalnull flags
     * decide which bound applies; both bounds are inclusive.
     */
    private boolean
        checkMaxValAndMinVal(ExtendedDataEntity dataEntity, String personName, DynamicObject attBizItem,
            String attBizItemName, BigDecimal value) {
        BigDecimal minValue = attBizItem.getBigDecimal("minvalue");
        BigDecimal maxValue = attBizItem.getBigDecimal("maxvalue");
        Boolean isMinValNull = attBizItem.getBoolean("isminvalnull");
        boolean isMaxValNull = attBizItem.getBoolean("ismaxvalnull");
        // A null decimal is reported with the digit-format message rather than as a range failure.
        if (value == null) {
            String errorMsg;
            errorMsg = ResManager.loadKDString("字段“值”的值格式不正确，要求整数部分须小于等于13位，小数部分须小于等于10位。",
                "AttBizDataValidator_22", "swc-hsas-opplugin");
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        boolean checkResult;

        // Default message for the two-bound case; the one-sided branches replace it with a message
        // that names only the bound that applies.
        String errorMsg =
            ResManager.loadKDString("{0}：“{1}”的值需在考勤业务项目的最大最小值范围内。", "AttBizDataValidator_3", "swc-hsas-opplugin");
        // Example: min 0 and max 100 with both flags false lets 100 pass and fails 150; with
        // isminvalnull true and max 100, the value -5 passes since only the max is checked.
        if (isMinValNull && isMaxValNull) {
            checkResult = true;
        } else if (isMinValNull) {
            checkResult = maxValue.compareTo(value) >= 0;
            errorMsg =
                ResManager.loadKDString("{0}：“{1}”的值需≤考勤业务项目的最大值。", "AttBizDataValidator_4", "swc-hsas-opplugin");
        } else if (isMaxValNull) {
            checkResult = minValue.compareTo(value) <= 0;
            errorMsg =
                ResManager.loadKDString("{0}：“{1}”的值需≥考勤业务项目的最小值。", "AttBizDataValidator_5", "swc-hsas-opplugin");
        } else {
            checkResult = (minValue.compareTo(value) <= 0) && (maxValue.compareTo(value) >= 0);
        }

        if (!checkResult) {
            errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    private boolean
        checkDecimalAccuracy(ExtendedDataEntity dataEntity, String personName, DynamicObject attBizItem,
            BigDecimal value) {
        // scalelimit caps written decimal places: with a limit of 1, "2.5" passes but "2.50" fails
        // since its scale is 2.
        int scalelimit = attBizItem.getInt("scalelimit");
        int scale = value.scale();
        if (scale > scalelimit) {
            String errorMsg = ResManager.loadKDString("{0}：值需在数据精度要求“{1}位小数”内。", "AttBizDataValidator_6",
                "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, scalelimit);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * Same shape as the numeric range check but on dates: the item's earliest and last dates are
     * both inclusive, and a null date leaves that side open.
     */
    private boolean checkDateValue(ExtendedDataEntity dataEntity, String personName, DynamicObject attBizItem,
        Date value) {
        String attBizItemName = attBizItem.getString("name");
        Date earliestDate = attBizItem.getDate("earliestdate");
        Date lastDate = attBizItem.getDate("lastdate");
        boolean checkResult;

        String errorMsg =
            ResManager.loadKDString("{0}：“{1}”的值需在考勤业务项目的日期范围内。", "AttBizDataValidator_7", "swc-hsas-opplugin");
        if ((earliestDate == null) && (lastDate == null)) {
            checkResult = true;
        } else if (earliestDate == null) {
            // !lastDate.before(value) holds when value is on or before lastDate, so a value equal
            // to the last date passes.
            checkResult = !lastDate.before(value);
            errorMsg =
                ResManager.loadKDString("{0}：“{1}”的值需≤最晚日期。", "AttBizDataValidator_8", "swc-hsas-opplugin");
        } else if (lastDate == null) {
            checkResult = !earliestDate.after(value);
            errorMsg =
                ResManager.loadKDString("{0}：“{1}”的值需≥最早日期。", "AttBizDataValidator_9", "swc-hsas-opplugin");
        } else {
            checkResult = !lastDate.before(value) && !earliestDate.after(value);
        }

        if (!checkResult) {
            errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * Compares the String length, counted in UTF-16 chars, with the item's datalength; a value
     * exactly as long as the limit passes.
     */
    private boolean checkTextValue(ExtendedDataEntity dataEntity, String value, String personName,
        DynamicObject attBizItem) {
        int dataLength = attBizItem.getInt("datalength");
        if (value.length() > dataLength) {
            String errorMsg =
                ResManager.loadKDString("{0}：“{1}”的值应小于或等于考勤业务项目的数据长度。", "AttBizDataValidator_10", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, attBizItem.getString("name"));
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * Import rows carry only an employee id and an optional employment number, so employment
     * records are loaded for all rows in one query before each row is resolved and checked.
     */
    private void importValidator(ExtendedDataEntity[] dataEntities) {
        // Collected as a set so employees repeated in the batch are queried once.
        Set<Long> employeeIdSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            employeeIdSet.add(data.getLong("employee.id"));
        }

        // Admin orgs the current user may access for this entity under a fixed app and permission
        // item; when the helper returns null no admin org filter is added, so the records are not
        // limited by org.
        Set<Long> adminOrgIdSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(
            RequestContext.get().getCurrUserId(), "/UHMBBGZQ65X", this.getEntityKey(),
            "47150e89000000ac", "adminorg");

        List<QFilter> filterList = new ArrayList<>(1);
        if (adminOrgIdSet != null) {
            filterList.add(new QFilter("adminorg", "in", adminOrgIdSet));
        }

        List<QFilter> employeeIdFilterList = new ArrayList<>(10);
        employeeIdFilterList.add(new QFilter("employee.id", "in", employeeIdSet));
        // Restricts the lookup to the current version of each employment record.
        employeeIdFilterList.add(new QFilter("iscurrentversion", "=", '1'));

        AttBizDataListHelper attBizDataListHelper = new AttBizDataListHelper();
        DynamicObject[] depEmps = attBizDataListHelper.getDepEmp(employeeIdFilterList, filterList);
        // Groups the loaded records by employee id, then by employment number; LinkedHashMap keeps
        // the query order so the first record can be picked below, and a repeated number keeps the
        // last record read.
        Map<Long, Map<String, DynamicObject>> employeeAndDepEmpMap = new HashMap<>(16);
        for (DynamicObject depEmp : depEmps) {
            Long employeeId = depEmp.getLong("employee.id");
            Map<String, DynamicObject> depEmpMap =
                employeeAndDepEmpMap.computeIfAbsent(employeeId, (key) -> new LinkedHashMap<>(16));
            depEmpMap.put(depEmp.getString("number"), depEmp);
        }

        // Rows that cannot be matched to an employment record get one message and are skipped with
        // continue, so no item or value checks run for them.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject attBizItem = data.getDynamicObject("attbizitem");
            String attBizItemName = data.getString("attbizitem.name");

            DynamicObject depEmp;
            String depEmpNumber = data.getString("depempnumber");
            Long employeeId = data.getLong("employee.id");
            Map<String, DynamicObject> depEmpMap = employeeAndDepEmpMap.get(employeeId);
            // Without an employment number the row takes the first record loaded for its employee;
            // with one, that exact number must be among the employee's permitted current records.
            if (SWCStringUtils.isEmpty(depEmpNumber)) {
                if (CollectionUtils.isEmpty(depEmpMap)) {
                    String errorMsg = ResManager.loadKDString("必填项“人员.工号”不存在或者不符合字段筛选条件,请调整。",
                        "AttBizDataValidator_11", "swc-hsas-opplugin");
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    continue;
                }
                depEmp = depEmpMap.values().iterator().next();
            } else {
                depEmp = depEmpMap == null ? null : depEmpMap.get(depEmpNumber);
                if (depEmp == null) {
                    String errorMsg =
                        ResManager.loadKDString("必填项“任职经历.业务编码”不存在或者不符合字段筛选条件,请调整。",
                            "AttBizDataValidator_12", "swc-hsas-opplugin");
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    continue;
                }
            }
            // The resolved employment, person and admin org are written onto the row before the
            // checks, so personName below is read from the resolved record.
            data.set("depemp", depEmp);
            data.set("person", depEmp.getDynamicObject("person"));
            data.set("adminorg", depEmp.getDynamicObject("adminorg"));
            String personName = data.getString("depemp.person.name");
            // 依次校验考勤业务项目、导入值和考勤日期
            if (this.checkAttBizItem(dataEntity, attBizItem, attBizItemName)
                && this.checkImportValue(dataEntity, personName, attBizItem, attBizItemName)) {
                this.checkAttDate(dataEntity, personName, attBizItemName);
            }
        }
    }

    /**
     * 校验考勤业务项目是否存在
     */
    private boolean checkAttBizItem(ExtendedDataEntity dataEntity, DynamicObject attBizItem, String attBizItemName) {
        // Only items whose "classification" is "1" may be imported. Any other value, or no item at
        // all, is reported as if the item code did not exist.
        if (attBizItem == null || !"1".equals(attBizItem.getString("classification"))) {
            String errorMsg = ResManager.loadKDString("必填项“考勤业务项目.编码”不存在或者不符合字段筛选条件,请调整。",
                "AttBizDataValidator_13", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, attBizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * Import values arrive as text in inputtextvalue whatever the item type, so this parses the
     * text by the item's type id and then applies the same length, range, precision and currency
     * helpers as the form path.
     */
    private boolean checkImportValue(ExtendedDataEntity dataEntity, String personName, DynamicObject attBizItem,
        String attBizItemName) {
        DynamicObject data = dataEntity.getDataEntity();
        String strValue = data.getString("inputtextvalue");
        // Empty text is rejected for every type, text items included.
        if (SWCStringUtils.isEmpty(strValue)) {
            String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不可为空。", "AttBizDataValidator_14",
                "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }

        long dataTypeId = attBizItem.getLong("datatype.id");
        if (dataTypeId == 1030L) {
            if (!this.checkTextValue(dataEntity, strValue, personName, attBizItem)) {
                return false;
            }
        } else {
            // For 1010 and 1020 the text must pass the digit-format check before parsing. Type
            // 1020 then checks the currency and that currency's amount precision, while 1010
            // checks the item's range and scale limit; the 1020 branch does not check min and max.
            if (dataTypeId == 1010L || dataTypeId == 1020L) {
                if (!checkBigDecimalTypeValue(dataEntity, personName, attBizItemName, strValue)) {
                    return false;
                }
                BigDecimal value = null;
                try {
                    value = new BigDecimal(strValue);
                } catch (Exception e) {
                    String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。", "AttBizDataValidator_15",
                        "swc-hsas-opplugin");
                    errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    return false;
                }
                if (dataTypeId == 1020L) {
                    if (!this.checkCurrency(dataEntity, personName, data, attBizItem, attBizItemName)) {
                        return false;
                    }
                    if (!this.checkAmountAccuracy(dataEntity, personName, data, value)) {
                        return false;
                    }
                } else {
                    if (!this.checkMaxValAndMinVal(dataEntity, personName, attBizItem, attBizItemName, value)) {
                        return false;
                    }
                    if (!this.checkDecimalAccuracy(dataEntity, personName, attBizItem, value)) {
                        return false;
                    }
                }
            } else if (dataTypeId == 1050L) {
                Date value;
                try {
                    if (!SWCDateTimeUtils.validDateEffecitive(strValue)) {
                        String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。", "AttBizDataValidator_15",
                            "swc-hsas-opplugin");
                        errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                        return false;
                    }

                    // After parsing, the date is written back into inputtextvalue in yyyy-MM-dd
                    // form, so imported date text is stored in one format before the range check.
                    value = SWCDateTimeUtils.parseDate(strValue);
                    data.set("inputtextvalue", SWCDateTimeUtils.format(value, "yyyy-MM-dd"));
                } catch (ParseException e) {
                    String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。", "AttBizDataValidator_15",
                        "swc-hsas-opplugin");
                    errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    return false;
                }

                if (!this.checkDateValue(dataEntity, personName, attBizItem, value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rejects text outside NUMBER_PATTERN, then limits the part before the dot to 13 characters
     * and the part after it to 10.
     */
    private boolean checkBigDecimalTypeValue(ExtendedDataEntity dataEntity, String personName, String attBizItemName,
        String strValue) {
        if (strValue == null || !NUMBER_PATTERN.matcher(strValue).matches()) {
            String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。", "AttBizDataValidator_15",
                "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        } else {
            // Splitting on a literal dot gives one part for whole numbers and two otherwise, since
            // the pattern allows at most one dot. Example: "12345678901234.5" fails on its
            // 14-character integer part, and "1.12345678901" fails on its 11 decimal places.
            String[] split = strValue.split("\\.");
            if (split[0].length() > 13) {
                String errorMsg = ResManager.loadKDString(
                    "字段“值”的值“{0}”格式不正确，要求整数部分须小于等于13位，小数部分须小于等于10位。", "AttBizDataValidator_23",
                    "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, strValue);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            } else if (split.length == 2 && split[1].length() > 10) {
                String errorMsg = ResManager.loadKDString(
                    "字段“值”的值“{0}”格式不正确，要求整数部分须小于等于13位，小数部分须小于等于10位。", "AttBizDataValidator_23",
                    "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, strValue);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }

        }
        return true;
    }

    /**
     * The order is checked only when both dates are set; equal dates pass since only a start
     * strictly after the end fails.
     */
    private boolean checkAttDate(ExtendedDataEntity dataEntity, String personName, String attBizItemName) {
        DynamicObject data = dataEntity.getDataEntity();
        Date startDate = data.getDate("attstartdate");
        Date endDate = data.getDate("attenddate");
        if (!SWCObjectUtils.isEmpty(startDate) && !SWCObjectUtils.isEmpty(endDate) && startDate.after(endDate)) {
            String errorMsg = ResManager.loadKDString("{0}：“{1}”考勤结束日期需≥考勤开始日期。",
                "AttBizDataValidator_16", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * Queries only the id column of hrpi_employee records matching the filters.
     */
    private DynamicObjectCollection getEmployee(QFilter[] filters) {
        SWCDataServiceHelper employeeHelper = new SWCDataServiceHelper("hrpi_employee");
        return employeeHelper.queryOriginalCollection("id", filters);
    }

    /**
     * Each record gets all three checks with no early exit, so one record can collect up to three
     * messages.
     */
    private void checkUnAuditData(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            String personName = data.getString("depemp.person.name");
            String attBizItemName = data.getString("attbizitem.name");
            String dataSources = data.getString("datasource");
            String bizDataCode = data.getString("identifynumber");
            // Only datasource "1" may be unaudited; this message names the record by its
            // identifynumber rather than by person.
            if (!SWCStringUtils.equals("1", dataSources)) {
                String errorMsg = ResManager.loadKDString("{0}：仅可对数据来源为“手工新增”且为“已审核”状态的数据进行反审核。",
                    "AttBizDataValidator_17", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, bizDataCode);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
            // 使用次数（含非薪资消费次数）大于0时不可反审核
            int usageCount = data.getInt("usagecount");
            // Example: usagecount 0 and nocounttimes 1 give a count of 1, which blocks the
            // unaudit.
            int noCntUsageCount = data.getInt("nocounttimes");
            int count = usageCount + noCntUsageCount;
            if (count > 0) {
                String errorMsg = ResManager.loadKDString("{0}：“{1}”的使用次数 >=1（含非薪资发放消费），不能进行反审核。",
                    "AttBizDataValidator_18", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, attBizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
            String auditstatus = data.getString("auditstatus");
            // Audit status "E" is blocked with the same text as the data source rule, under its
            // own resource key.
            if ("E".equals(auditstatus)) {
                String errorMsg = ResManager.loadKDString("{0}：仅可对数据来源为“手工新增”且为“已审核”状态的数据进行反审核。",
                    "AttBizDataValidator_19", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, bizDataCode);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
        }
    }
}
