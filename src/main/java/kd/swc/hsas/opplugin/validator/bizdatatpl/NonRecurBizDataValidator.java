/*
 * Validates non-recurring payroll business data for the save, submit, delete and effective-date
 * update operations, adding fatal messages to each failing record instead of throwing. validate
 * dispatches on the operation key. Save and submit go through saveValidator, which chooses an
 * import path or a form/list path from the operation variables. Each path runs its boolean checks
 * in order and moves to the next record after the first failing check. Salary files are loaded
 * with one query per batch and kept in a map by id, so each record's check is a lookup rather than
 * a query.
 */
package kd.swc.hsas.opplugin.validator.bizdatatpl;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 非循环业务数据验证器
 */
public class NonRecurBizDataValidator extends SWCDataBaseValidator {

    /**
     * Shared logger used only for batch size, timing and date-parse messages; no validation result
     * depends on it.
     */
    private static final Log log = LogFactory.getLog(NonRecurBizDataValidator.class);

    /**
     * Dispatches on the current operation key. "save" and "submit" share one branch, and any other
     * key adds no messages. Messages go through addMessage, so one record can collect several and
     * the batch still finishes.
     */
    @Override
    public void validate() {

        // Start of the whole-call timer; the save branch keeps its own timer so the log shows both
        // durations.
        long currentTime = System.currentTimeMillis();
        // 获取当前操作
        String operateKey = getOperateKey();

        ExtendedDataEntity[] dataEntities = getDataEntities();
        log.info("NonRecurBizDataValidator batch size is:{}", dataEntities.length);
        switch (operateKey) {
            // 保存验证
            case "save":
            case "submit":
                long startTime = System.currentTimeMillis();
                saveValidator(dataEntities);
                log.info("NonRecurBizDataValidator saveValidator total use time:{}", System.currentTimeMillis() - startTime);
                break;
            // 删除验证
            case "delete":
                deleteValidator(dataEntities);
                break;
            case "donothing_updatebsed":
                updateBsedValidator(dataEntities);
                break;
            default:
                break;
        }

        log.info("NonRecurBizDataValidator total use time:{}", System.currentTimeMillis() - currentTime);
    }

    /**
     * Rejects an effective-date update in two independent cases, so one record can receive both
     * messages. The first case is when the requested date equals the record's current bsed. The
     * second is when the record is not in audit status "C" or has a usage count above zero. For
     * example, auditstatus "C" with usagecount 1 still fails the second check.
     */
    private void updateBsedValidator(ExtendedDataEntity[] dataEntities) {

        // The new date comes from the operation variable "updatebsed". If the variable is absent
        // or unparsable, updateDate stays null and the same-date check is skipped for every
        // record.
        String updateBsed = getOption().getVariableValue("updatebsed");
        String errorMsg = null;
        Date updateDate = null;
        // A parse failure is only logged and leaves updateDate null.
        try {
            updateDate = SWCDateTimeUtils.parseDate(updateBsed);
        } catch (ParseException e) {
            log.info(e.toString());
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String identifyNumber = dynamicObject.getString("identifynumber");
            Date bsed = dynamicObject.getDate("bsed");
            // compareTo == 0 means the two dates are equal down to the millisecond, so dates that
            // differ only in time of day do not count as unchanged.
            if (!SWCObjectUtils.isEmpty(updateDate) && !SWCObjectUtils.isEmpty(bsed) && updateDate.compareTo(bsed) == 0) {
                // {0}：生效日期无变化。
                errorMsg = ResManager.loadKDString("{0}：生效日期无变化。",
                        "NonRecurBizDataValidator_20", "swc-hsas-opplugin");
                addMessage(dataEntity, MessageFormat.format(errorMsg, identifyNumber), ErrorLevel.FatalError);

            }
            String auditStatus = dynamicObject.getString("auditstatus");
            int usageCount = dynamicObject.getInt("usagecount");

            // Both conditions must hold to pass: status exactly "C" and usagecount 0. A negative
            // count also passes, because only values above zero are rejected.
            if (!SWCStringUtils.equals("C", auditStatus) || usageCount > 0) {
                // {0}：仅支持状态为“已审核”且使用次数=0的数据更新生效日期。
                errorMsg = ResManager.loadKDString("{0}：仅支持状态为“已审核”且使用次数=0的数据更新生效日期。",
                        "NonRecurBizDataValidator_22", "swc-hsas-opplugin");
                addMessage(dataEntity, MessageFormat.format(errorMsg, identifyNumber), ErrorLevel.FatalError);
            }

        }
    }

    /*
     * 保存验证
     */
    private void saveValidator(ExtendedDataEntity[] dataEntities) {

        // Collects each record's salary file id for one batch query. Duplicate ids collapse, so
        // records that share a file reuse one map entry.
        Set<Long> salaryFileIdSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            salaryFileIdSet.add(data.getLong("salaryfile.id"));
        }
        // 单据操作参数
        Map<String, String> variables = getOption().getVariables();

        // 导入验证
        if (!variables.containsKey("isImport")) {
            // When the operation options lack the "isImport" key, the import path runs its own
            // permission-filtered query. The method then returns, so the filters built below are
            // never used in that case.
            importValidator(dataEntities, salaryFileIdSet);
            return;
        }

        // 保存、提交、列表操作验证
        QFilter filter = new QFilter("id", "in", salaryFileIdSet);
        // Only salary files in status "C" are loaded. A record whose file is in another status is
        // therefore absent from the map, and checkSalaryFile treats it as not found.
        filter.and("status", "=", "C");

        DynamicObjectCollection salaryFiles = getSalaryFileObj(new QFilter[]{filter});
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(salaryFiles.size());
        for (DynamicObject salaryFile : salaryFiles) {
            salaryFileMap.put(salaryFile.getLong("id"), salaryFile);
        }

        // 详情页保存验证
        if (!variables.containsKey("isListOp")) {
            // Without the "isListOp" variable, only the salary-file lookup is run for each record.
            // Value and date checks run only in the list branch below.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                String personName = data.getString("salaryfile.person.name");
                String bizItemName = data.getString("bizitem.name");
                if (!checkSalaryFile(dataEntity, data, personName, bizItemName, salaryFileMap)) {
                    continue;
                }
            }
        } else {
            // The list branch checks the item value first, then the date range, then the salary
            // file. A record stops at its first failure, so it gets at most one message from this
            // chain.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                String personName = data.getString("salaryfile.person.name");
                String bizItemName = data.getString("bizitem.name");
                // 校验业务项目值
                if (!checkSaveValue(dataEntity, data, personName, bizItemName)) {
                    continue;
                }
                // 校验生效日期
                if (!checkEffectiveDate(dataEntity, personName, bizItemName)) {
                    continue;
                }
                // 校验是否能找到个人薪资档案
                if (!checkSalaryFile(dataEntity, data, personName, bizItemName, salaryFileMap)) {
                    continue;
                }
            }
        }
    }

    /**
     * Passes when the record's salary file id is in the map of loaded status-"C" files. It also
     * passes when the file is missing but the person name is empty, so no message is raised
     * without a name to show. It fails only when the file is missing and a person name exists.
     */
    private boolean checkSalaryFile(ExtendedDataEntity dataEntity, DynamicObject data, String personName, String bizItemName, Map<Long, DynamicObject> salaryFileMap) {

        long salaryFileId = data.getLong("salaryfile.id");
        DynamicObject salaryFileObj = salaryFileMap.get(salaryFileId);
        String errorMsg = "";
        if (SWCObjectUtils.isEmpty(salaryFileObj)) {
            if (SWCStringUtils.isEmpty(personName)) {
                return true;
            }
            // {0}：薪资档案需为已审核状态。
            errorMsg = ResManager.loadKDString("{0}：薪资档案需为已审核状态。",
                    "NonRecurBizDataValidator_01", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName);
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * Fails when the salary file's org id is not in permOrgSet. importValidator calls this only
     * when the user lacks all-org permission, so an empty set rejects every record.
     */
    private boolean checkSalaryFileOrg(ExtendedDataEntity dataEntity, DynamicObject data, Set<Long> permOrgSet) {

        // 校验薪资档案算发薪管理组织是否在用户权限下
        Long orgId = data.getLong("salaryfile.org.id");
        String errorMsg = "";
        if (!permOrgSet.contains(orgId)) {
            errorMsg = ResManager.loadKDString("该薪资档案的算发薪管理组织不在用户权限下。",
                    "NonRecurBizDataValidator_0", "swc-hsas-opplugin");
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * Routes by the business item's data type id. 1030 gets the length check on datavalue, 1010
     * the min/max check on decimalvalue, 1050 the date-range check on datevalue, and 1020 the
     * currency check. Any other id, or a missing business item, passes.
     */
    private boolean checkSaveValue(ExtendedDataEntity dataEntity, DynamicObject data, String personName, String bizItemName) {

        DynamicObject bizItem = data.getDynamicObject("bizitem");
        if (SWCObjectUtils.isEmpty(bizItem)) {
            return true;
        }
        long dataTypeId = bizItem.getLong("datatype.id");
        if (dataTypeId == 1030L) {
            String value = data.getString("datavalue");
            if (!checkTextValue(dataEntity, value, personName, bizItem)) {
                return false;
            }
        } else if (dataTypeId == 1010L) {
            BigDecimal value = data.getBigDecimal("decimalvalue");
            if (!checkMaxValAndMinVal(dataEntity, personName, bizItem, bizItemName, value)) {
                return false;
            }
        } else if (dataTypeId == 1050L) {
            Date value = data.getDate("datevalue");
            if (!checkDateValue(dataEntity, personName, data, bizItem, value)) {
                return false;
            }
        } else if (dataTypeId == 1020L) {
            if (!checkCurrency(dataEntity, personName, data, bizItem, bizItemName)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Requires a currency on the record. When the business item lists allowed currencies, the
     * record's currency id must be among them. An empty list on the item accepts any currency.
     */
    private boolean checkCurrency(ExtendedDataEntity dataEntity, String personName, DynamicObject data, DynamicObject bizItem, String bizItemName) {

        DynamicObject usedCurrency = data.getDynamicObject("currency");
        if (usedCurrency == null) {
            // {0}的{1}数据类型为金额，必须填写币种.货币代码。
            String errorMsg = ResManager.loadKDString("{0}的{1}数据类型为金额，必须填写币种.货币代码。",
                    "NonRecurBizDataValidator_23", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }

        DynamicObjectCollection currencys = bizItem.getDynamicObjectCollection("currency");
        Map<Long, DynamicObject> currencyMap = new HashMap<>(currencys.size());

        for (DynamicObject currency : currencys) {
            // Keys the map by the referenced base-data id under "fbasedataid", not by the entry
            // row's own id. This matches the base-data id read from the record's currency.
            currencyMap.put(currency.getDynamicObject("fbasedataid").getLong("id"), currency);
        }
        if (currencys.size() > 0) {
            boolean isMatch = currencyMap.containsKey(usedCurrency.getLong("id"));
            if (!isMatch) {
                // {0}的{1}币种必须根据业务项目中可输入币种进行选择。
                String errorMsg = ResManager.loadKDString("{0}的{1}币种必须根据业务项目中可输入币种进行选择。",
                        "NonRecurBizDataValidator_24", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the number's scale with the currency's amtprecision. For example, with amtprecision
     * 2, "10.125" has scale 3 and fails, while "10.1" passes. It reads the currency without a null
     * check, so callers run checkCurrency first.
     */
    private boolean checkAmountAccuracy(ExtendedDataEntity dataEntity, String personName, DynamicObject data, BigDecimal value) {

        DynamicObject usedCurrency = data.getDynamicObject("currency");
        int amtprecision = usedCurrency.getInt("amtprecision");
        int scale = value.scale();
        if (scale > amtprecision) {
            // {0}：值需在数据精度要求“{1}位小数”内。
            String errorMsg = ResManager.loadKDString("{0}：值需在数据精度要求“{1}位小数”内。",
                    "NonRecurBizDataValidator_04", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, amtprecision);
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * Checks the value against the business item's bounds, each of which can be marked absent by
     * its flag. With both flags set, every value passes. With only one bound present, the check is
     * one-sided and its message replaces the two-sided one. For example, min 10 and max 100 with
     * value 150 gives maxValue.compareTo(150) = -1, so the value fails. Bounds are inclusive, so
     * 10 and 100 both pass.
     */
    private boolean checkMaxValAndMinVal(ExtendedDataEntity dataEntity, String personName, DynamicObject bizItem, String bizItemName, BigDecimal value) {

        BigDecimal minValue = bizItem.getBigDecimal("minvalue");
        BigDecimal maxValue = bizItem.getBigDecimal("maxvalue");
        // Boxed Boolean unboxes in the conditions below, where it combines with the primitive max
        // flag.
        Boolean isMinValNull = bizItem.getBoolean("isminvalnull");
        boolean isMaxValNull = bizItem.getBoolean("ismaxvalnull");
        // {0}：“{1}”的值需在业务项目的最大最小值范围内。
        String errorMsg = ResManager.loadKDString("{0}：“{1}”的值需在业务项目的最大最小值范围内。",
                "NonRecurBizDataValidator_05", "swc-hsas-opplugin");
        boolean checkResult;
        if (isMinValNull && isMaxValNull) {
            checkResult = true;
        } else if (isMinValNull) {
            checkResult = maxValue.compareTo(value) >= 0;
            // {0}：“{1}”的值需≤业务项目的最大值。
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≤业务项目的最大值。",
                    "NonRecurBizDataValidator_06", "swc-hsas-opplugin");
        } else if (isMaxValNull) {
            checkResult = minValue.compareTo(value) <= 0;
            // {0}：“{1}”的值需≥业务项目的最小值。
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≥业务项目的最小值。",
                    "NonRecurBizDataValidator_07", "swc-hsas-opplugin");
        } else {
            checkResult = minValue.compareTo(value) <= 0 && maxValue.compareTo(value) >= 0;
        }

        if (!checkResult) {
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * Compares BigDecimal scale with the item's scalelimit. Trailing zeros count, so "1.50" has
     * scale 2 and fails when scalelimit is 1, even though the value equals 1.5.
     */
    private boolean checkDecimalAccuracy(ExtendedDataEntity dataEntity, String personName, DynamicObject bizItem, String bizItemName, BigDecimal value) {

        int scalelimit = bizItem.getInt("scalelimit");
        int scale = value.scale();
        if (scale > scalelimit) {
            // {0}：值需在数据精度要求“{1}位小数”内。
            String errorMsg = ResManager.loadKDString("{0}：值需在数据精度要求“{1}位小数”内。",
                    "NonRecurBizDataValidator_08", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, scalelimit);
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * Checks the date against the item's earliestdate and lastdate, either of which may be null.
     * Both ends are inclusive, because a value equal to lastDate is not "before" it. As in the
     * numeric check, a one-sided range switches to its own message.
     */
    private boolean checkDateValue(ExtendedDataEntity dataEntity, String personName, DynamicObject data, DynamicObject bizItem, Date value) {

        String bizItemName = bizItem.getString("name");
        Date earliestDate = bizItem.getDate("earliestdate");
        Date lastDate = bizItem.getDate("lastdate");
        boolean checkResult = false;
        // {0}：“{1}”的值需在业务项目的日期范围内。
        String errorMsg = ResManager.loadKDString("{0}：“{1}”的值需在业务项目的日期范围内。",
                "NonRecurBizDataValidator_09", "swc-hsas-opplugin");
        if (earliestDate == null && lastDate == null) {
            checkResult = true;
        } else if (earliestDate == null) {
            checkResult = !lastDate.before(value);
            // {0}：“{1}”的值需≤最晚日期。
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≤最晚日期。",
                    "NonRecurBizDataValidator_10", "swc-hsas-opplugin");
        } else if (lastDate == null) {
            checkResult = !earliestDate.after(value);
            // {0}：“{1}”的值需≥最早日期。
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≥最早日期。",
                    "NonRecurBizDataValidator_11", "swc-hsas-opplugin");
        } else {
            checkResult = !lastDate.before(value) && !earliestDate.after(value);
        }

        if (!checkResult) {
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * Fails when the text is longer than the item's datalength. String.length counts UTF-16 units,
     * so a 5-character text passes a limit of 5 and fails a limit of 4.
     */
    private boolean checkTextValue(ExtendedDataEntity dataEntity, String value, String personName, DynamicObject bizItem) {

        int dataLength = bizItem.getInt("datalength");
        if (value.length() > dataLength) {
            String errorMsg = ResManager.loadKDString("{0}：“{1}”的值应小于或等于业务项目的数据长度。",
                    "NonRecurBizDataValidator_12", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItem.getString("name"));
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 导入验证
     */
    private void importValidator(ExtendedDataEntity[] dataEntities, Set<Long> salaryFileIdSet) {

        // 查询有权限的已审核薪资档案
        List<QFilter> permissionFilterList = (List) GlobalParam.get("permissionFilterList");
        if (null == permissionFilterList || permissionFilterList.size() == 0) {
            log.info("importValidator start query permission");
            permissionFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_salaryfile", "47150e89000000ac");
            GlobalParam.set("permissionFilterList", permissionFilterList);
        }

        List<QFilter> filterList = new ArrayList<>(10);
        // When the permission service returns null, a constant 1 != 1 condition is added in place
        // of permission filters. An empty list adds nothing, so then only the id and status filter
        // applies.
        if (permissionFilterList == null) {
            filterList.add(new QFilter("1", "!=", 1));
        } else if (permissionFilterList.size() > 0) {
            filterList.addAll(permissionFilterList);
        }
        filterList.add(new QFilter("id", "in", salaryFileIdSet).and("status", "=", "C"));

        QFilter[] filters = new QFilter[filterList.size()];
        filters = filterList.toArray(filters);

        DynamicObjectCollection salaryFiles = getSalaryFileObj(filters);

        // Ids of files that passed both the permission filters and the status filter. Each
        // record's file id is checked against this set first.
        Set<Long> validSalaryFileIdSet = new HashSet<>(0);
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(salaryFiles.size());
        if (!CollectionUtils.isEmpty(salaryFiles)) {
            salaryFiles.forEach(salaryFile -> {
                validSalaryFileIdSet.add(salaryFile.getLong("id"));
                salaryFileMap.put(salaryFile.getLong("id"), salaryFile);
            });
        }

        // 获取非循环业务数据有权限的组织
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_nonrecurbizdata", "47150e89000000ac");
        Set<Long> permOrgSet = new HashSet<>(16);
        if (!(hasPermOrgResult.hasAllOrgPerm())) {
            List<Long> permOrgList = hasPermOrgResult.getHasPermOrgs();
            if (permOrgList != null && permOrgList.size() > 0) {
                permOrgSet = permOrgList.stream().collect(Collectors.toSet());
            }
        }

        // Checks run in this order for each record: file permission, non-recurring item, imported
        // value, date range, salary file, then org. The first failure skips the remaining checks,
        // so each record gets at most one message.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject bizItem = data.getDynamicObject("bizitem");
            String bizItemName = data.getString("bizitem.name");
            String personName = data.getString("salaryfile.person.name");

            // 校验是否是当前用户有权限的个人薪资档案
            if (!checkImportPermission(dataEntity, data, validSalaryFileIdSet)) {
                continue;
            }

            // 校验是否是单次业务业务项目
            if (!checkBizItem(dataEntity, bizItem, personName, bizItemName)) {
                continue;
            }

            // 校验导入值是否合法
            if (!checkImportValue(dataEntity, bizItem, personName, bizItemName)) {
                continue;
            }

            // 校验生效日期
            if (!checkEffectiveDate(dataEntity, personName, bizItemName)) {
                continue;
            }

            // 校验是否能找到个人薪资档案
            if (!checkSalaryFile(dataEntity, data, personName, bizItemName, salaryFileMap)) {
                continue;
            }

            // 校验个人薪资档案的组织是否在有权限范围内
            if (hasPermOrgResult.hasAllOrgPerm() || checkSalaryFileOrg(dataEntity, data, permOrgSet)) {
                continue;
            }
        }
    }

    /**
     * A single message covers both a non-"C" file and a file outside the user's data permission,
     * since the two are filtered in the same query.
     */
    private boolean checkImportPermission(ExtendedDataEntity dataEntity, DynamicObject data, Set<Long> validSalaryFileIdSet) {

        // 校验是否是当前用户有权限的已审核个人薪资档案
        long salaryFileId = data.getLong("salaryfile.id");
        if (!validSalaryFileIdSet.contains(salaryFileId)) {
            // 薪资档案不是“已审核”状态，或您没有权限，无法导入业务数据。
            String errorMsg = ResManager.loadKDString("薪资档案不是“已审核”状态，或您没有权限，无法导入业务数据。",
                    "NonRecurBizDataValidator_13", "swc-hsas-opplugin");
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * Treats an item as non-recurring only when cycle is exactly "0". An empty or null cycle keeps
     * isRecur true, so the record is rejected.
     */
    private boolean checkBizItem(ExtendedDataEntity dataEntity, DynamicObject bizItem, String personName, String bizItemName) {

        String cycle = bizItem.getString("cycle");
        boolean isRecur = true;
        if (SWCStringUtils.isNotEmpty(cycle)) {
            isRecur = !cycle.equals("0");
        }
        if (isRecur) {
            // {0}：“{1}”为循环业务项目，请在循环业务数据列表中操作导入。
            String errorMsg = ResManager.loadKDString("{0}：“{1}”为循环业务项目，请在循环业务数据列表中操作导入。",
                    "NonRecurBizDataValidator_14", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * Import values arrive as text in datavalue and must be non-empty. Each data type then parses
     * and checks them. For the 1050 branch, the stored datavalue is also rewritten in yyyy-MM-dd
     * form, so this check changes the record as well as validating it.
     */
    private boolean checkImportValue(ExtendedDataEntity dataEntity, DynamicObject bizItem, String personName, String bizItemName) {

        DynamicObject data = dataEntity.getDataEntity();
        String strValue = data.getString("datavalue");
        // 校验数据是否为空
        if (SWCStringUtils.isEmpty(strValue)) {
            // {0}：“{1}”的值不可为空。
            String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不可为空。",
                    "NonRecurBizDataValidator_15", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }

        long dataTypeId = bizItem.getLong("datatype.id");
        // 校验文本值合法性
        if (dataTypeId == 1030L) {
            if (!checkTextValue(dataEntity, strValue, personName, bizItem)) {
                return false;
            }
        } else if (dataTypeId == 1010L || dataTypeId == 1020L) {
            BigDecimal value = null;
            try {
                // BigDecimal's string constructor rejects grouping separators such as "1,000" but
                // accepts exponent forms such as "1E3"; any parse exception becomes the "invalid
                // value" message.
                value = new BigDecimal(strValue);
            } catch (Exception e) {
                // {0}：“{1}”的值不合法。
                String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。",
                        "NonRecurBizDataValidator_16", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }

            // For 1020, the currency must be present and allowed before the amount precision is
            // read, so checkCurrency must run before checkAmountAccuracy. Both branches then apply
            // the item's range and scale limits.
            if (dataTypeId == 1020L) {
                if (!checkCurrency(dataEntity, personName, data, bizItem, bizItemName)) {
                    return false;
                }
                if (!checkAmountAccuracy(dataEntity, personName, data, value)) {
                    return false;
                }
            }
            // The || stops after a range failure, so the scale message is not added on top of it.
            if (!checkMaxValAndMinVal(dataEntity, personName, bizItem, bizItemName, value) || !checkDecimalAccuracy(dataEntity, personName, bizItem, bizItemName, value)) {
                return false;
            }
        } else if (dataTypeId == 1050L) {
            Date value = null;
            try {
                // A value that fails the utility's validity check gets the same "invalid value"
                // message as a parse exception.
                if (!SWCDateTimeUtils.validDateEffecitive(strValue)) {
                    // {0}：“{1}”的值不合法。
                    String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。",
                            "NonRecurBizDataValidator_16", "swc-hsas-opplugin");
                    errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                    addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    return false;
                }
                value = SWCDateTimeUtils.parseDate(strValue);
                // The parsed date is written back to datavalue, so equivalent inputs are stored in
                // one yyyy-MM-dd form.
                data.set("datavalue", SWCDateTimeUtils.format(value, "yyyy-MM-dd"));
            } catch (ParseException e) {
                // {0}：“{1}”的值不合法。
                String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。",
                        "NonRecurBizDataValidator_16", "swc-hsas-opplugin");
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
            // 校验日期是否在业务项目日期范围内
            if (!checkDateValue(dataEntity, personName, data, bizItem, value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty bsled means no end date and passes. Otherwise bsed must not be after bsled, so
     * equal dates pass; for example, bsed and bsled on the same day are accepted.
     */
    private boolean checkEffectiveDate(ExtendedDataEntity dataEntity, String personName, String bizItemName) {

        // 失效日期需≥生效日期
        DynamicObject data = dataEntity.getDataEntity();
        Date bsed = data.getDate("bsed");
        Date bsled = data.getDate("bsled");

        if (bsled != null && bsed.after(bsled)) {
            // {0}：“{1}”失效日期需≥生效日期。
            String errorMsg = ResManager.loadKDString("{0}：“{1}”失效日期需≥生效日期。",
                    "NonRecurBizDataValidator_17", "swc-hsas-opplugin");
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /*
     * 删除验证
     */
    private void deleteValidator(ExtendedDataEntity[] dataEntities) {

        // Deletion is refused for any record whose updatetimes is above zero. The message is
        // formatted with the record's identifynumber.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String identifyNumber = dynamicObject.getString("identifynumber");
            int updateTimes = dynamicObject.getInt("updatetimes");
            if (updateTimes > 0) {
                // {0}：业务数据已被手动更新，不可删除，您可以审核后废弃该数据。
                String errorMsg = ResManager.loadKDString("{0}：业务数据已被手动更新，不可删除，您可以审核后废弃该数据。",
                        "NonRecurBizDataValidator_18", "swc-hsas-opplugin");
                addMessage(dataEntity, MessageFormat.format(errorMsg, identifyNumber), ErrorLevel.FatalError);
            }
        }
    }

    /**
     * Loads salary files from "hsas_salaryfile" with the given filters. The checks here use only
     * the id, to build the lookup map and the valid-id set.
     */
    private DynamicObjectCollection getSalaryFileObj(QFilter[] filters) {

        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        return salaryFileHelper.queryOriginalCollection("id, firstbsed, payrollgroup, status", filters);
    }

}
