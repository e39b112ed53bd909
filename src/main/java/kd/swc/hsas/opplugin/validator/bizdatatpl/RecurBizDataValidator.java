/*
 * Validates recurring-item business data on save, submit and audit. Each record that fails a check
 * gets a fatal message, and validation then moves on to the next record. validate dispatches on
 * the operation key. Audit runs only the overlap check against existing recurring data. Save and
 * submit first gather the salary file and business item ids, then load the existing data once as a
 * table keyed by salary file and item, and then run an ordered chain of checks on each record. The
 * isImport variable selects the chain: without it, importValidator adds permission, cycle,
 * raw-value and organisation checks; with it, a lighter chain runs against audited files.
 */
package kd.swc.hsas.opplugin.validator.bizdatatpl;

import com.google.common.collect.Table;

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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 循环项业务数据校验器
 *
 */
public class RecurBizDataValidator extends SWCDataBaseValidator {

    /**
     * Save and submit share one path and audit has its own; any other operation key adds no
     * messages. The entities read here are passed down to the two validators, but importValidator
     * iterates the validator's dataEntities field directly.
     */
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        switch (operateKey) {
            case "save":
            case "submit":
                saveValidator(dataEntities);
                break;
            case "audit":
                auditValidator(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * Runs only the overlap rule on audit. Ids from every record are gathered first, so
     * getRecurBizData is called once for the whole batch. Repeated salary files or items collapse
     * in the sets.
     */
    private void auditValidator(ExtendedDataEntity[] dataEntities) {
        // 工资档案id集合
        Set<Long> salaryFileIds = new HashSet<>(dataEntities.length);
        // 业务项目id集合
        Set<Long> bizItemIds = new HashSet<>(dataEntities.length);
        BizDataHelper helper = new BizDataHelper();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();

            // getLong on a reference path such as salaryfile.id reads the id of the linked object.
            // These two ids later act as the row and column keys of the table built from them.
            Long salaryFileId = data.getLong("salaryfile.id");
            Long bizItemId = data.getLong("bizitem.id");
            salaryFileIds.add(salaryFileId);
            bizItemIds.add(bizItemId);
        }

        // 根据工资档案集合和项目集合获取业务数据
        Table<Long, Long, List<DynamicObject>> recurBizData = helper.getRecurBizData(salaryFileIds, bizItemIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            if (!checkUpdateBsled(dataEntity, data, recurBizData)) {
                continue;
            }
        }
    }

    /**
     * 保存时校验
     * 
     * @param dataEntities
     */
    private void saveValidator(ExtendedDataEntity[] dataEntities) {

        // 需要校验的工资档案集合
        Set<Long> salaryFileIdSet = new HashSet<Long>(dataEntities.length);
        // 业务项目id集合
        Set<Long> bizItemIdSet = new HashSet<Long>(dataEntities.length);
        // 业务数据常用操作类
        BizDataHelper helper = new BizDataHelper();

        // Gathers the ids of all records before any check runs, so the existing recurring data for
        // the whole batch comes from a single helper call instead of one per record.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();

            salaryFileIdSet.add(data.getLong("salaryfile.id"));
            Long bizItemId = data.getLong("bizitem.id");
            bizItemIdSet.add(bizItemId);
        }

        // Rows of the table are salary file ids and columns are business item ids. Each cell holds
        // the existing records for that pair, and checkUpdateBsled looks them up later.
        Table<Long, Long, List<DynamicObject>> recurBizData =
            helper.getRecurBizData(salaryFileIdSet, bizItemIdSet);
        // The operation's variables choose the path. If isImport is absent, the import chain runs
        // and this method returns. If it is present, the lighter chain below runs, and a checkProp
        // variable additionally enables the property checks.
        Map<String, String> variables = this.getOption().getVariables();
        // 未带isImport参数时，走导入校验逻辑
        if (!variables.containsKey("isImport")) {
            importValidator(salaryFileIdSet, recurBizData);
            return;
        }

        // Loads only the batch's salary files whose status is C, which the method comments call
        // audited; no permission filter is applied on this path. A record whose file is absent
        // from the map was not audited, or its id matched no row.
        QFilter filter = new QFilter("id", "in", salaryFileIdSet);
        filter.and("status", "=", "C");
        DynamicObjectCollection salaryFiles = getSalaryFileObj(new QFilter[] {filter});
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(salaryFiles.size());
        for (DynamicObject salaryFile : salaryFiles) {
            salaryFileMap.put(salaryFile.getLong("id"), salaryFile);
        }

        // The checks run in this order, and the first failure skips the rest for that record. Each
        // check here adds at most one message, except checkPropSaveValue, which can add one per
        // failing property entry before returning false.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();

            // Names are read once per record and reused in messages. A blank person name also
            // makes checkSalaryFile pass without looking at the map.
            String personName = data.getString("salaryfile.person.name");
            String bizItemName = data.getString("bizitem.name");

            // 1. 校验业务项目
            if (!checkSaveValue(dataEntity, data, personName, bizItemName)) {
                continue;
            }

            // 2. 校验业务项目属性
            if (variables.containsKey("checkProp") && !checkPropSaveValue(dataEntity, data)) {
                continue;
            }

            // 3. 校验业务开始日期、结束日期
            if (!checkEffectiveDate(dataEntity, personName, bizItemName)) {
                continue;
            }

            // 4. 校验工资档案是否合法
            if (!checkSalaryFile(dataEntity, data, personName, bizItemName, salaryFileMap)) {
                continue;
            }

            // 5.校验循环项录入规则
            if (!checkUpdateBsled(dataEntity, data, recurBizData)) {
                continue;
            }

        }
    }

    /**
     * 校验工资档案是否为已审核状态
     * 
     * @param dataEntity
     *            循环项业务数据实体
     * @param data
     *            循环项业务数据
     * @param personName
     *            工资档案所属员工
     * @param bizItemName
     *            业务项目名称
     * @param salaryFileMap
     *            已审核的工资档案id->工资档案
     * @return 合法则返回true
     */
    private boolean checkSalaryFile(ExtendedDataEntity dataEntity, DynamicObject data, String personName,
        String bizItemName, Map<Long, DynamicObject> salaryFileMap) {
        // Looks the record's salary file up in the map of audited files built by the caller. The
        // check fails only when the file is absent and the record carries a non-blank person name.
        long salaryFileId = data.getLong("salaryfile.id");
        DynamicObject salaryFileObj = salaryFileMap.get(salaryFileId);
        String errorMsg = "";
        if (SWCObjectUtils.isEmpty(salaryFileObj)) {
            // With no person name there is nothing to put in the message, and the method returns
            // true. A record with a blank person name is therefore never rejected by this check.
            if (SWCStringUtils.isEmpty(personName)) {
                return true;
            }
            errorMsg = ResManager.loadKDString("{0}：薪资档案需为已审核状态。", "RecurBizDataValidator_13",
                "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, personName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验循环项业务数据的生失效日期是否与该档案已有的数据重叠
     * 
     * @param dataEntity
     * @param data
     * @param recurBizData
     * @return
     */
    private boolean checkUpdateBsled(ExtendedDataEntity dataEntity, DynamicObject data,
        Table<Long, Long, List<DynamicObject>> recurBizData) {
        // Compares the record's new effective date bsed and expiry date bsled with the existing
        // records of the same salary file and business item. A pair with no existing data passes
        // at once. The overlap rule itself lives in BizDataHelper.getUpdateBsledErrorList, which
        // also receives the record's identify number. Any entry in the returned list fails the
        // record.
        String identifyNumber = data.getString("identifynumber");
        Long salaryFileId = data.getLong("salaryfile.id");
        Long bizItemId = data.getLong("bizitem.id");
        Date newBsled = data.getDate("bsled");
        Date newBsed = data.getDate("bsed");

        // Table.get returns null when the pair has no cell, and the test below treats that the
        // same as an empty list.
        List<DynamicObject> dynamicObjects = recurBizData.get(salaryFileId, bizItemId);
        String errorMsg = null;
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            BizDataHelper bizDataHelper = new BizDataHelper();
            // A fresh BizDataHelper is built for each record that has existing data; the helper
            // built by the caller is not passed in.
            List<String> errorIdentifyNumList =
                bizDataHelper.getUpdateBsledErrorList(newBsed, newBsled, dynamicObjects, identifyNumber);
            if (errorIdentifyNumList.size() > 0) {
                errorMsg = ResManager.loadKDString(
                    "当前循环项业务数据生失效日期与该档案已有数据{0}重叠且不支持自动处理（仅支持新增业务数据生效日期＞最新数据生效日期，且失效日期≥最新数据的失效日期的数据）。",
                    "RecurBizDataValidator_14", "swc-hsas-opplugin", new Object[0]);
                // The list goes into the message through its toString form, so two entries appear
                // as one bracketed, comma-separated string such as [A, B].
                errorMsg = MessageFormat.format(errorMsg, errorIdentifyNumList.toString());
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        return true;
    }

    /**
     * 校验工资档案所属组织是否在当前用户权限之内
     * 
     * @param dataEntity
     *            循环项业务数据实体
     * @param data
     *            循环项业务数据
     * @param permOrgSet
     *            当前用户有权限的组织集合
     * @return 校验成功则返回true
     */
    private boolean checkSalaryFileOrg(ExtendedDataEntity dataEntity, DynamicObject data, Set<Long> permOrgSet) {
        // Fails when the salary file's organisation id is not in permOrgSet. importValidator skips
        // this check when the user holds permission on all organisations, because permOrgSet is
        // left empty in that case and would reject every record.
        Long orgId = data.getLong("salaryfile.org.id");
        String errorMsg = "";
        if (!permOrgSet.contains(orgId)) { // 如果包含，有权限
            errorMsg =
                ResManager.loadKDString("该薪资档案的算发薪管理组织不在用户权限下。", "RecurBizDataValidator_0", "swc-hsas-opplugin", new Object[0]);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 保存时业务项目值的校验
     * 
     * @param dataEntity
     *            循环项业务数据实体
     * @param data
     *            循环项业务数据
     * @param personName
     *            工资档案所属员工
     * @param bizItemName
     *            业务项目名称
     * @return 通过则返回true
     */
    private boolean checkSaveValue(ExtendedDataEntity dataEntity, DynamicObject data, String personName,
        String bizItemName) {
        // Checks the record's typed value against its business item, choosing the value field by
        // the item's data type. A record without a business item passes, and so does any data type
        // other than the four handled below.
        DynamicObject bizItem = data.getDynamicObject("bizitem");
        if (SWCObjectUtils.isEmpty(bizItem)) {
            return true;
        } else {
            // The type ids match the branch labels: 1030 text, 1010 number, 1050 date and 1020
            // amount. Text reads datavalue, number reads decimalvalue and date reads datevalue.
            // The amount branch checks only the currency, not the value.
            long dataTypeId = bizItem.getLong("datatype.id");

            // 1. 文本
            if (dataTypeId == 1030L) {
                String value = data.getString("datavalue");
                if (!checkTextValue(dataEntity, value, personName, bizItem)) {
                    return false;
                }

            }

            // 2. 数值
            else if (dataTypeId == 1010L) {
                // When decimalvalue is null, checkMaxValAndMinVal parses the text in datavalue
                // instead, so a record that carries only text still gets a range check.
                BigDecimal value = data.getBigDecimal("decimalvalue");
                if (!checkMaxValAndMinVal(dataEntity, personName, data, bizItem, bizItemName, value)) {
                    return false;
                }
            }

            // 3. 日期
            else if (dataTypeId == 1050L) {
                // When datevalue is null, checkDateValue parses datavalue instead.
                Date value = data.getDate("datevalue");
                if (!checkDateValue(dataEntity, personName, data, bizItem, value)) {
                    return false;
                }

            }

            // 4. 金额
            else if (dataTypeId == 1020L) {
                if (!checkCurrency(dataEntity, personName, data, bizItem, bizItemName)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 导入时业务项目属性值的格式校验，并防止重复的属性值+手工录入的属性值的正确校验
     * 
     * @param dataEntity
     *            循环项业务数据实体
     * @param data
     *            循环项业务数据
     * @return 相应的业务项目属性值格式正确则返回true
     */
    private boolean checkImportPropValue(ExtendedDataEntity dataEntity, DynamicObject data) {
        // Validates the property entries of an imported record. Unlike checkPropSaveValue, a blank
        // value, a missing property or a property not linked to the business item is an error.
        // Each failing entry adds its own message, so one record can collect several. After the
        // per-entry pass, a duplicate check can still fail the record even when every entry
        // passed.
        DynamicObjectCollection entryColl = data.getDynamicObjectCollection("recurbizpropentry");
        if (entryColl == null || entryColl.size() == 0) { // 如果不包含业务项目属性
            return true;
        } else {
            // 缓存当前业务项目所关联的扩展属性的id
            Set<Long> bizItemPropSet = new HashSet<>(16);
            // Collects the ids of the properties that the business item declares in its
            // bizitempropentry, and entries naming any other property are rejected below. If the
            // item declares none, the set stays empty, and every entry that names a property is
            // rejected.
            DynamicObject bizItemObj = data.getDynamicObject("bizitem");
            DynamicObjectCollection bizItemEntryColl = bizItemObj.getDynamicObjectCollection("bizitempropentry");
            if (bizItemEntryColl != null && bizItemEntryColl.size() > 0) {
                for (DynamicObject bizItemEntryObj : bizItemEntryColl) {
                    Long bizItemPropId = bizItemEntryObj.getLong("bizitemprop.id");
                    bizItemPropSet.add(bizItemPropId);
                }
            }

            // checkStatus records any failure while the loop keeps going, so all entries are
            // checked and reported before the method returns.
            boolean checkStatus = true;
            String errorMsg;
            for (DynamicObject entryObj : entryColl) {
                String propDataValue = entryObj.getString("propdatavalue");
                // A blank or whitespace-only property value is an error on import. On the save
                // path, checkPropSaveValue skips such entries instead.
                if (SWCStringUtils.isEmpty(propDataValue) || SWCStringUtils.isEmpty(propDataValue.trim())) {

                    // 属性值为空
                    errorMsg = ResManager.loadKDString("请填写完整业务项目属性及属性值。", "RecurBizDataValidator_8",
                        "swc-hsas-opplugin", new Object[0]);
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    checkStatus = false;
                } else {
                    // Later checks, including text length and number parsing, use the trimmed
                    // value, so surrounding spaces neither count toward the length limit nor break
                    // parsing.
                    propDataValue = propDataValue.trim();

                    // A non-blank value that has no property selected gets the same message as a
                    // blank value.
                    DynamicObject bizItemPropObj = entryObj.getDynamicObject("bizitemprop");
                    // 业务项目属性为空
                    if (SWCObjectUtils.isEmpty(bizItemPropObj)) {
                        errorMsg = ResManager.loadKDString("请填写完整业务项目属性及属性值。", "RecurBizDataValidator_8",
                            "swc-hsas-opplugin", new Object[0]);
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                        checkStatus = false;
                        continue;
                    }

                    // 当前项目未关联该属性
                    Long bizItemPropId = bizItemPropObj.getLong("id");
                    // The property must belong to the record's business item. For example, if the
                    // item declares properties 11 and 12 and an entry names 13, that entry fails
                    // here.
                    if (!bizItemPropSet.contains(bizItemPropId)) {
                        errorMsg = ResManager.loadKDString("当前项目未关联项目扩展属性。", "RecurBizDataValidator_9",
                            "swc-hsas-opplugin", new Object[0]);
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                        checkStatus = false;
                        continue;
                    }

                    // Only the text, number and date types are checked further; an entry with any
                    // other property type passes once the property is linked.
                    long dataTypeId = bizItemPropObj.getLong("datatype.id");

                    // 属性类型为“文本”
                    if (dataTypeId == 1030L) {
                        if (!checkPropTextValue(dataEntity, propDataValue, bizItemPropObj)) {
                            checkStatus = false;
                            continue;
                        }
                    }
                    // 属性类型为“数值”：无符合格式要求的数字
                    else if (dataTypeId == 1010L) {

                        // 校验最大最小值、精度
                        try {
                            // 属性值包含除数字、小数点以外的字符
                            BigDecimal propDataValueDecimal = new BigDecimal(propDataValue);
                            // Only a value that parsed as a BigDecimal reaches the digit-count and
                            // range check. Text such as 12a makes the constructor throw, and the
                            // catch below reports it as a number-format error.
                            if (!checkPropMaxValAndMinVal(dataEntity, bizItemPropObj, propDataValueDecimal,
                                propDataValue)) {
                                checkStatus = false;
                                continue;
                            }
                        } catch (Exception e) {
                            checkStatus = false;
                            errorMsg = ResManager.loadKDString("项目属性格式要求为“数值”格式，属性值格式不符合格式要求。",
                                "RecurBizDataValidator_10", "swc-hsas-opplugin", new Object[0]);
                            errorMsg = MessageFormat.format(errorMsg, bizItemPropObj.getString("name"));
                            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                            continue;
                        }
                    }

                    // 属性类型为“日期”：格式不是2022-12-31
                    else if (dataTypeId == 1050L) {

                        // 校验最早最晚值
                        try {
                            Date propDateVal;

                            // A date value must first pass SWCDateTimeUtils.validDateEffecitive
                            // and then parse with the pattern yyyy-MM-dd. A ParseException from
                            // the parse gets the same message as a failed format check.
                            boolean isMatch = SWCDateTimeUtils.validDateEffecitive(propDataValue);
                            if (!isMatch) { // 不匹配，格式不是2022-12-31
                                checkStatus = false;
                                errorMsg = ResManager.loadKDString(
                                    "项目属性格式要求为“日期”格式，属性值格式不符合格式要求，格式要求示例：2022-12-31。", "RecurBizDataValidator_11",
                                    "swc-hsas-opplugin", new Object[0]);
                                errorMsg = MessageFormat.format(errorMsg, bizItemPropObj.getString("name"));
                                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                                continue;
                            }
                            // 匹配，格式是2022-12-31
                            propDateVal = SWCDateTimeUtils.parseDate(propDataValue, "yyyy-MM-dd");
                            // The parsed date is then held to the property's earliest and latest
                            // dates; checkPropDateValue adds its own message when it fails.
                            if (!checkPropDateValue(dataEntity, bizItemPropObj, propDateVal)) {
                                checkStatus = false;
                            }
                        } catch (ParseException e) { // 格式不是2022-12-31
                            checkStatus = false;
                            errorMsg = ResManager.loadKDString("项目属性格式要求为“日期”格式，属性值格式不符合格式要求，格式要求示例：2022-12-31。",
                                "RecurBizDataValidator_11", "swc-hsas-opplugin", new Object[0]);
                            errorMsg = MessageFormat.format(errorMsg, bizItemPropObj.getString("name"));
                            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                        }
                    }
                }
            }

            // 防止同一条业务数据出现重复属性
            Set<Long> cacheRecurBizItemPropIdSet = new HashSet<Long>(16);
            // Detects repeated properties by comparing the number of distinct non-empty property
            // ids with the entry count. For example, entries with property ids 5, 5 and 7 give a
            // set of 2 against 3 entries and fail. An entry without a property id stays out of the
            // set, so entries 5 and blank also give 1 against 2 and fail. Only a record with no
            // property ids at all skips the comparison.
            for (DynamicObject entryObj : entryColl) {
                Long bizItemPropId = entryObj.getLong("bizitemprop.id");
                if (bizItemPropId == null || bizItemPropId == 0) {
                    continue;
                }
                cacheRecurBizItemPropIdSet.add(bizItemPropId);
            }
            // 校验不通过
            if (cacheRecurBizItemPropIdSet.size() > 0 && cacheRecurBizItemPropIdSet.size() != entryColl.size()) {
                errorMsg = ResManager.loadKDString("业务项目属性重复。", "RecurBizDataValidator_12", "swc-hsas-opplugin",
                    new Object[0]);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                // Returns false whatever checkStatus holds, after any per-entry messages were
                // already added.
                return false;
            }
            return checkStatus;
        }
    }

    /**
     * 保存时业务项目属性值的校验
     * 
     * @param dataEntity
     *            循环项业务数据实体
     * @param data
     *            循环项业务数据
     * @return 相应的业务项目属性值格式正确则返回true
     */
    private boolean checkPropSaveValue(ExtendedDataEntity dataEntity, DynamicObject data) {
        // Validates property entries on the save path when checkProp is set. Blank or
        // whitespace-only values are skipped, not reported. Each failing entry adds a message and
        // the loop continues, so the result is false if any entry failed.
        DynamicObjectCollection entryColl = data.getDynamicObjectCollection("recurbizpropentry");
        if (entryColl == null || entryColl.size() == 0) {
            return true;
        } else {
            boolean checkStatus = true;
            for (DynamicObject entryObj : entryColl) {
                String propDataValue = entryObj.getString("propdatavalue");
                if (SWCStringUtils.isEmpty(propDataValue) || SWCStringUtils.isEmpty(propDataValue.trim())) {
                    continue;
                }
                propDataValue = propDataValue.trim();

                DynamicObject bizItemPropObj = entryObj.getDynamicObject("bizitemprop");
                // Dispatches on the same type ids as checkImportPropValue, 1030 text, 1010 number
                // and 1050 date; other property types pass.
                long dataTypeId = bizItemPropObj.getLong("datatype.id");

                // 1. 文本
                if (dataTypeId == 1030L) {
                    if (!checkPropTextValue(dataEntity, propDataValue, bizItemPropObj)) {
                        checkStatus = false;
                        continue;
                    }
                }
                // 2. 数值
                else if (dataTypeId == 1010L) {
                    try {
                        // 属性值包含除数字、小数点以外的字符
                        BigDecimal propDataValueDecimal = new BigDecimal(propDataValue);
                        // 校验最大最小值、精度
                        if (!checkPropMaxValAndMinVal(dataEntity, bizItemPropObj, propDataValueDecimal,
                            propDataValue)) {
                            checkStatus = false;
                        }
                    } catch (Exception e) {
                        checkStatus = false;
                        // On this path, every parse failure gives one message naming the property.
                        // The import path uses format-specific messages instead.
                        String errorMsg = ResManager.loadKDString("业务项目属性“{0}”值类型错误。", "RecurBizDataValidator_3",
                            "swc-hsas-opplugin", new Object[0]);
                        errorMsg = MessageFormat.format(errorMsg, bizItemPropObj.getString("name"));
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                        continue;
                    }
                }
                // 3. 日期
                else if (dataTypeId == 1050L) {

                    // 校验最早最晚值
                    try {
                        Date propDateVal;

                        // Same two-stage date handling as the import path: a format check, then a
                        // yyyy-MM-dd parse, then the earliest and latest range.
                        boolean isMatch = SWCDateTimeUtils.validDateEffecitive(propDataValue);
                        if (!isMatch) {
                            checkStatus = false;
                            String errorMsg = ResManager.loadKDString("业务项目属性“{0}”值类型错误。",
                                "RecurBizDataValidator_3", "swc-hsas-opplugin", new Object[0]);
                            errorMsg = MessageFormat.format(errorMsg, bizItemPropObj.getString("name"));
                            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                            continue;
                        }
                        propDateVal = SWCDateTimeUtils.parseDate(propDataValue, "yyyy-MM-dd");
                        if (!checkPropDateValue(dataEntity, bizItemPropObj, propDateVal)) {
                            checkStatus = false;
                        }
                    } catch (ParseException e) {
                        checkStatus = false;
                        String errorMsg = ResManager.loadKDString("业务项目属性“{0}”值类型错误。", "RecurBizDataValidator_3",
                            "swc-hsas-opplugin", new Object[0]);
                        errorMsg = MessageFormat.format(errorMsg, bizItemPropObj.getString("name"));
                        this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    }
                }
            }
            return checkStatus;
        }
    }

    /**
     * 校验所选的币种在业务项目中是否存在
     * 
     * @param dataEntity
     *            循环项业务数据实体
     * @param personName
     *            工资档案所属员工
     * @param data
     *            循环项业务数据
     * @param bizItem
     *            业务项目
     * @param bizItemName
     *            业务项目名称
     * @return 满足要求则返回True
     */
    private boolean checkCurrency(ExtendedDataEntity dataEntity, String personName, DynamicObject data,
        DynamicObject bizItem, String bizItemName) {
        // Requires a currency on the record. When the business item lists allowed currencies, the
        // record's currency must be one of them. An item with an empty currency list accepts any
        // currency.
        DynamicObject usedCurrency = data.getDynamicObject("currency"); // 业务数据上的币种
        if (usedCurrency == null) {
            // 校验币种是否有值
            String errorMsg = ResManager.loadKDString("{0}的{1}数据类型为金额，必须填写币种。", "RecurBizDataValidator_20",
                "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        } else {
            // 校验币种是否符合要求
            DynamicObjectCollection currencys = bizItem.getDynamicObjectCollection("currency");
            // 业务项目设置的币种
            Map<Long, DynamicObject> currencyMap = new HashMap<>(currencys.size());
            // Each entry of the item's currency collection wraps the currency in fbasedataid. The
            // map is keyed by that currency's id, so the record's currency id can be looked up
            // directly.
            for (DynamicObject currency : currencys) {
                currencyMap.put(currency.getDynamicObject("fbasedataid").getLong("id"), currency);
            }
            if (currencys.size() > 0) {
                // 检验如果包含业务数据中的币种，符合要求为true
                boolean isMatch = currencyMap.containsKey(usedCurrency.getLong("id"));
                if (!isMatch) {
                    String errorMsg =
                        ResManager.loadKDString("{0}的{1}币种必须根据业务项目中可输入币种进行选择。", "RecurBizDataValidator_21",
                            "swc-hsas-opplugin", new Object[0]);
                    errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验导入的业务项目属性值是否在属性有效范围以内
     * 
     * @param dataEntity
     *            循环项业务数据实体
     * @param bizItemProp
     *            业务项目属性
     * @param value
     *            将propDataValue转为BigDecimal类型
     * @param propDataValue
     *            导入的属性值
     * @return 在属性有效范围以内则返回true
     */
    private boolean checkPropMaxValAndMinVal(ExtendedDataEntity dataEntity, DynamicObject bizItemProp,
        BigDecimal value, String propDataValue) {
        // Checks an imported numeric property in two stages: digit counts on the raw text, then
        // the property's minimum and maximum. The first failure adds one message and returns
        // false.
        String scaleLimit = bizItemProp.getString("scalelimit");
        // Splits the raw text on the decimal point, so 12.345 gives [12, 345]. With scalelimit 2,
        // the three fractional digits fail. The integer part is measured as text, so a leading
        // minus sign counts toward the 13 characters.
        String[] dataArray = propDataValue.split("\\.");
        String errorMsg = ResManager.loadKDString("业务项目属性“{0}”的值格式不正确。整数部分不能超过13位，小数部分不能超过{1}位。",
            "RecurBizDataValidator_5", "swc-hsas-opplugin", new Object[0]);
        errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), scaleLimit);
        // Text without a point yields a single part, and only its length is limited; scalelimit is
        // parsed only when there is a fractional part.
        if (dataArray.length == 1) {
            if (dataArray[0].length() > 13) {
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        } else if (dataArray.length == 2) {
            if (dataArray[0].length() > 13 || dataArray[1].length() > Integer.parseInt(scaleLimit)) {
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        // The isminvalnull and ismaxvalnull flags decide which bounds apply; the bound values
        // themselves are not tested for null. With both flags set, no range check happens. A
        // missing bound is shown as a blank character in the message.
        BigDecimal minValue = bizItemProp.getBigDecimal("minvalue");
        BigDecimal maxValue = bizItemProp.getBigDecimal("maxvalue");
        boolean isMinValNull = bizItemProp.getBoolean("isminvalnull");
        boolean isMaxValNull = bizItemProp.getBoolean("ismaxvalnull");

        errorMsg = ResManager.loadKDString("业务项目属性“{0}”的值需在业务项目属性的最大最小值范围内：{1}至{2}。",
            "RecurBizDataValidator_4", "swc-hsas-opplugin", new Object[0]);
        boolean checkResult;

        // 最小值为空，最大值不为空
        if (isMinValNull && !isMaxValNull) {
            // 最大值不能小于已录入的属性值
            checkResult = maxValue.compareTo(value) >= 0;
            if (!checkResult) {
                errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), ' ', maxValue);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        } else if (isMaxValNull && !isMinValNull) {
            // 最大值为空，最小值不为空
            // 最小值不能大于已录入的属性值
            checkResult = minValue.compareTo(value) <= 0;
            if (!checkResult) {
                errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), minValue, ' ');
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        } else if (!isMinValNull && !isMaxValNull) {

            // 最小值和最大值均不为空的情况
            // 值不在已存在的最大最小值之间：最小值 ≤ 已录入的属性值 ≤ 最大值
            checkResult = minValue.compareTo(value) <= 0 && maxValue.compareTo(value) >= 0;

            // For example, with minimum 0, maximum 100 and value 150, maxValue.compareTo(value) is
            // negative, so the check fails and the message shows 0 to 100. The values 0 and 100
            // themselves pass, because both bounds are inclusive.
            if (!checkResult) {
                errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), minValue, maxValue);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        return true;
    }

    /**
     * @param dataEntity
     *            循环项业务数据实体
     * @param personName
     *            工资档案所属员工
     * @param data
     *            循环项业务数据
     * @param bizItem
     *            业务项目
     * @param bizItemName
     *            业务项目名
     * @param value
     *            将导入的属性值转为BigDecimal类型
     * @return 在业务项目有效范围内则返回true
     */
    private boolean checkMaxValAndMinVal(ExtendedDataEntity dataEntity, String personName, DynamicObject data,
        DynamicObject bizItem, String bizItemName, BigDecimal value) {
        // Starts from decimalvalue. When it is null or is the BigDecimal.ZERO instance itself, the
        // text in datavalue is parsed instead. Text that cannot be parsed, including null, fails
        // with the invalid-value message.
        if (value == null || value == BigDecimal.ZERO) {
            String dataStr = data.getString("datavalue");
            try {
                value = new BigDecimal(dataStr);
            } catch (Exception e) {
                String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。", "BizDataValidator_01",
                    "swc-hsas-opplugin", new Object[0]);
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        // The bounds follow the same flag rule as the property check: with both flags set, any
        // value passes.
        BigDecimal minValue = bizItem.getBigDecimal("minvalue");
        BigDecimal maxValue = bizItem.getBigDecimal("maxvalue");
        Boolean isMinValNull = bizItem.getBoolean("isminvalnull");
        boolean isMaxValNull = bizItem.getBoolean("ismaxvalnull");

        String errorMsg = ResManager.loadKDString("{0}：“{1}”的值需在业务项目的最大最小值范围内。",
            "BizDataValidator_1", "swc-hsas-opplugin", new Object[0]);
        boolean checkResult;
        // Each one-sided branch swaps in its own message, while the two-sided branch keeps the
        // general one. For example, with maximum 10, no minimum and value 12, 10.compareTo(12) is
        // -1, so the check fails with the at-most-maximum message.
        if (isMinValNull && isMaxValNull) {
            checkResult = true;
        } else if (isMinValNull) {
            // 最小值为空，最大值不为空，应该<=最大值
            checkResult = maxValue.compareTo(value) >= 0;
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≤业务项目的最大值。", "BizDataValidator_22",
                "swc-hsas-opplugin", new Object[0]);
        } else if (isMaxValNull) {
            // 最大值为空，最小值不为空，应该>=最小值
            checkResult = minValue.compareTo(value) <= 0;
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≥业务项目的最小值。", "RecurBizDataValidator_16",
                "swc-hsas-opplugin", new Object[0]);
        } else {
            // 应该满足 最小值<= 值 <=最大值

            checkResult = minValue.compareTo(value) <= 0 && maxValue.compareTo(value) >= 0;
        }

        if (!checkResult) {
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验日期值是否在业务项目的最早、最晚日期范围内
     * 
     * @param dataEntity
     *            循环项业务数据实体
     * @param personName
     *            工资档案所属员工
     * @param data
     *            循环项业务数据
     * @param bizItem
     *            业务项目
     * @param value
     *            日期值
     * @return 在业务项目有效日期范围内则返回true
     */
    private boolean checkDateValue(ExtendedDataEntity dataEntity, String personName, DynamicObject data,
        DynamicObject bizItem, Date value) {
        // Checks a date value against the item's earliest and latest dates, both inclusive. A null
        // value is replaced by parsing datavalue, and text that fails to parse is reported as
        // invalid before any range check.
        String bizItemName = bizItem.getString("name");
        if (value == null) {
            // 日期类型为空的情况
            String dataStr = data.getString("datavalue");
            try {
                value = SWCDateTimeUtils.parseDate(dataStr);
            } catch (Exception e) { // 比如格式不是2022-12-10
                String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。", "BizDataValidator_01",
                    "swc-hsas-opplugin", new Object[0]);
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        // A null earliest or latest date leaves that side open, and the message is chosen by which
        // side is bounded.
        Date earliestDate = bizItem.getDate("earliestdate"); // 最早日期
        Date lastDate = bizItem.getDate("lastdate"); // 最晚日期

        // 校验结果，默认值为不通过false
        boolean checkResult = false;

        // 提示语
        String errorMsg = ResManager.loadKDString("{0}：“{1}”的值需在业务项目的日期范围内。", "RecurBizDataValidator_17",
            "swc-hsas-opplugin", new Object[0]);

        // For example, a value one day after the latest date makes lastDate.before(value) true, so
        // the check fails. A value equal to either bound passes, because before and after are
        // strict comparisons.
        if (earliestDate == null && lastDate == null) { // 最早，最晚日期为空
            checkResult = true;
        } else if (earliestDate == null) { // 最早日期为空，最晚日期不为空
            // 应该满足：值 ≤ 最晚日期
            checkResult = !lastDate.before(value);
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≤最晚日期。", "BizDataValidator_20",
                "swc-hsas-opplugin", new Object[0]);
        } else if (lastDate == null) { // 最早日期不为空，最晚日期为空
            // 应该满足：值 ≥ 最早日期
            checkResult = !earliestDate.after(value);
            errorMsg = ResManager.loadKDString("{0}：“{1}”的值需≥最早日期。", "BizDataValidator_19",
                "swc-hsas-opplugin", new Object[0]);
        } else {// 最早，最晚日期均不为空
            // 应该满足： 最早日期 ≤ 值 ≤最晚日期
            checkResult = !lastDate.before(value) && !earliestDate.after(value);
        }

        if (!checkResult) {
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验导入的业务项目属性值是否在属性日期有效范围以内
     * 
     * @param dataEntity
     *            循环项业务数据实体
     * @param bizItemProp
     *            业务项目属性
     * @param value
     *            导入的属性值
     * @return 在业务项目属性有效日期范围内则返回true
     */
    private boolean checkPropDateValue(ExtendedDataEntity dataEntity, DynamicObject bizItemProp, Date value) {
        // Uses the same inclusive range rule as checkDateValue, but for a property. Bounds are
        // formatted with the hsbs_bizitemprop field formats for the message, and a missing bound
        // shows as a blank.
        Date earliestDate = bizItemProp.getDate("earliestdate"); // 最早日期
        Date lastDate = bizItemProp.getDate("lastdate"); // 最晚日期
        boolean checkResult = false;
        String lastDateStr;
        String earliestDateStr;

        // 提示语
        String errorMsg = ResManager.loadKDString("业务项目属性“{0}”的值需在业务项目属性的日期范围内：{1}至{2}。",
            "RecurBizDataValidator_6", "swc-hsas-opplugin", new Object[0]);
        if (earliestDate == null && lastDate != null) {
            // 最早日期为空，最晚日期不为空
            // 应该满足：已录入的属性值 ≤ 最晚日期
            checkResult = !lastDate.before(value);
            lastDateStr = HRInteDateTimeUtil.formatDate("hsbs_bizitemprop", "lastdate", lastDate);
            errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), ' ', lastDateStr);
        } else if (lastDate == null && earliestDate != null) {
            // 最早日期不为空，最晚日期为空
            // 应该满足：已录入的属性值 ≥ 最早日期
            checkResult = !earliestDate.after(value);
            earliestDateStr = HRInteDateTimeUtil.formatDate("hsbs_bizitemprop", "earliestdate", earliestDate);
            errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), earliestDateStr, ' ');
        } else if (lastDate != null && earliestDate != null) {
            // 最早、最晚日期均不为空
            // 应该满足： 最早日期 ≤ 值 ≤最晚日期
            checkResult = !lastDate.before(value) && !earliestDate.after(value);
            earliestDateStr = HRInteDateTimeUtil.formatDate("hsbs_bizitemprop", "earliestdate", earliestDate);
            lastDateStr = HRInteDateTimeUtil.formatDate("hsbs_bizitemprop", "lastdate", lastDate);
            errorMsg = MessageFormat.format(errorMsg, bizItemProp.getString("name"), earliestDateStr, lastDateStr);
        } else {
            // 最晚，最早日期皆为空
            checkResult = true;
        }
        if (!checkResult) {
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 业务项目类型为文本。校验业务项目值是否在业务项目的数据长度以内
     * 
     * @param dataEntity
     *            循环项业务数据实体
     * @param value
     *            业务项目值
     * @param personName
     *            工资档案所属员工
     * @param bizItem
     *            业务项目
     * @return 在业务项目数据长度以内则返回true
     */
    private boolean checkTextValue(ExtendedDataEntity dataEntity, String value, String personName,
        DynamicObject bizItem) {
        // Compares the string's length in Java chars with the item's datalength; a value exactly
        // at the limit passes.
        int dataLength = bizItem.getInt("datalength");
        if (value.length() > dataLength) {
            String errorMsg = ResManager.loadKDString("{0}：“{1}”的值应小于或等于业务项目的数据长度。", "BizDataValidator_0",
                "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, personName, bizItem.getString("name"));
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 业务项目类型为文本。校验业务项目属性值是否在业务项目属性文本长度以内
     * 
     * @param dataEntity
     *            循环项业务数据实体
     * @param value
     *            导入的属性值
     * @param bizItemProp
     *            业务项目属性
     * @return 在业务项目属性文本长度以内则返回true
     */
    private boolean checkPropTextValue(ExtendedDataEntity dataEntity, String value, DynamicObject bizItemProp) {
        // Uses the same length rule for a property value, which the callers have already trimmed.
        // The message shows the limit, not the property name.
        int dataLength = bizItemProp.getInt("datalength");
        if (value.length() > dataLength) {
            String errorMsg = ResManager.loadKDString("字段长度不能超过文本长度设置：{0}。", "RecurBizDataValidator_7",
                "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, dataLength);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 循环项业务数据导入校验
     * 
     * @param recurBizData
     *            历史循环项业务数据
     * @param salaryFileIdSet
     *            薪资档案集合
     */
    private void importValidator(Set<Long> salaryFileIdSet, Table<Long, Long, List<DynamicObject>> recurBizData) {
        // The permission filter list is cached in GlobalParam under permissionFilterList. A
        // missing or empty cached list triggers a fresh query with fixed arguments, and the result
        // is stored whatever it is, even when it is empty or null.
        List<QFilter> permissionFilterList = (List<QFilter>)GlobalParam.get("permissionFilterList"); // 权限
        if (permissionFilterList == null || permissionFilterList.size() == 0) {
            permissionFilterList = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X",
                "hsas_salaryfile", "47150e89000000ac"); // 记录启用的当前数据规则
            GlobalParam.set("permissionFilterList", permissionFilterList);
        }

        List<QFilter> filterList = new ArrayList(10);
        // A null filter list adds a condition that no row meets (1 != 1), so no salary file loads
        // and every record fails checkImportPermission. An empty list adds no permission condition
        // at all.
        if (permissionFilterList == null) {
            // 无权限的过滤条件
            filterList.add(new QFilter("1", "!=", 1));
        } else if (permissionFilterList.size() > 0) {
            filterList.addAll(permissionFilterList);
        }

        // 指定的已审核状态的工资档案
        filterList.add(new QFilter("id", "in", salaryFileIdSet).and("status", "=", "C"));
        // The permission filters and the id and status filter are passed together. A salary file
        // therefore counts as valid only if it is in the batch, has status C and passes the data
        // rule.
        QFilter[] filters = new QFilter[filterList.size()];
        filters = filterList.toArray(filters);

        DynamicObjectCollection salaryFiles = getSalaryFileObj(filters);

        // 已审核状态的工资档案集合
        Set<Long> validSalaryFileIdSet = new HashSet<Long>(0);
        // 存储工资档案id->工资档案
        Map<Long, DynamicObject> salaryFileMap = new HashMap<>(salaryFiles.size());
        // validSalaryFileIdSet and salaryFileMap are filled from the same rows. Any file that
        // passes checkImportPermission is therefore also found by checkSalaryFile later.
        if (!CollectionUtils.isEmpty(salaryFiles)) {
            salaryFiles.forEach(salaryFile -> {
                validSalaryFileIdSet.add(salaryFile.getLong("id"));
                salaryFileMap.put(salaryFile.getLong("id"), salaryFile);
            });
        }

        // Organisation permission is resolved once per batch. When the user lacks all-organisation
        // permission and the returned list is null or empty, permOrgSet stays empty, and every
        // record that reaches checkSalaryFileOrg fails.
        HasPermOrgResult hasPermOrgResult =
            SWCPermissionServiceHelper.getPermOrgs("29", "/UHMBBGZQ65X", "hsas_recurbizdata", "47150e89000000ac");
        Set<Long> permOrgSet = new HashSet<Long>(16);
        if (!hasPermOrgResult.hasAllOrgPerm()) { // 不包含所有组织
            List<Long> permOrgList = hasPermOrgResult.getHasPermOrgs();
            if (permOrgList != null && permOrgList.size() > 0) {
                permOrgSet = permOrgList.stream().collect(Collectors.toSet());
            }
        }

        // The checks run in order, and the first failure skips the rest for that record, so each
        // record gets at most one message. checkImportValue must run before checkImportPropValue
        // and checkUpdateBsled because, for date items, it rewrites "datavalue" into yyyy-MM-dd
        // form.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The item and names are read once per record and reused in the messages of every
            // check in the chain.
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject bizItem = data.getDynamicObject("bizitem");
            String bizItemName = data.getString("bizitem.name");
            String personName = data.getString("salaryfile.person.name");

            // 工资档案是否在用户权限下以及工资档案是否为已审核状态
            if (!checkImportPermission(dataEntity, data, validSalaryFileIdSet)) {
                continue;
            }

            // 业务项目是否合法
            if (!checkBizItem(dataEntity, bizItem, personName, bizItemName)) {
                continue;
            }

            // 校验导入的业务项目值是否合法
            if (!checkImportValue(dataEntity, bizItem, personName, bizItemName)) {
                continue;
            }

            // 校验业务项目属性值，以及是否存在重复属性
            if (!checkImportPropValue(dataEntity, data)) {
                continue;
            }

            // 校验业务开始日期、结束日期
            if (!checkEffectiveDate(dataEntity, personName, bizItemName)) {
                continue;
            }

            // 校验工资档案是否合法
            if (!checkSalaryFile(dataEntity, data, personName, bizItemName, salaryFileMap)) {
                continue;
            }

            // 校验循环项录入规则
            if (!checkUpdateBsled(dataEntity, data, recurBizData)) {
                continue;
            }

            // 如果包含所有组织
            // 校验工资档案所属组织是否在当前用户权限之内
            if (hasPermOrgResult.hasAllOrgPerm()) {
                continue;
            }
            // With all-organisation permission, the loop continues before this point, so the
            // organisation check runs only for limited users and only after every other check has
            // passed.
            if (!checkSalaryFileOrg(dataEntity, data, permOrgSet)) {
                continue;
            }

        }

    }

    /**
     * 按过滤条件查询工资档案
     * 
     * @param filters
     * @return
     */
    private DynamicObjectCollection getSalaryFileObj(QFilter[] filters) {
        // Queries hsas_salaryfile through SWCDataServiceHelper for id, firstbsed, payrollgroup and
        // status; the callers in this class read only the id.
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        return salaryFileHelper.queryOriginalCollection("id, firstbsed, payrollgroup, status", filters);
    }

    /**
     * 导入权限校验
     * 
     * @param dataEntity
     * @param data
     * @param validSalaryFileIdSet
     * @return
     */
    private boolean checkImportPermission(ExtendedDataEntity dataEntity, DynamicObject data,
        Set<Long> validSalaryFileIdSet) {
        // The set holds only files that were both visible under the data rule and in status C, so
        // one message covers both causes of failure.
        long salaryFileId = data.getLong("salaryfile.id"); // 工资档案

        // 当前薪资档案不在权限范围内或者不是“已审核”状态
        if (!validSalaryFileIdSet.contains(salaryFileId)) {
            String errorMsg = ResManager.loadKDString("薪资档案不是“已审核”状态，或您没有权限，无法导入业务数据。", "BizDataValidator_34",
                "swc-hsas-opplugin", new Object[0]);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验业务项目是否合法
     * 
     * @param dataEntity
     * @param bizItem 业务项目
     * @param personName 工资档案所属员工
     * @param bizItemName 业务项目名称
     * @return 合法返回true
     */
    private boolean checkBizItem(ExtendedDataEntity dataEntity, DynamicObject bizItem, String personName,
        String bizItemName) {
        String cycle = bizItem.getString("cycle"); // 业务项目循环周期
        boolean isRecur = true;
        // An empty or missing cycle counts as recurring. Only the exact value 0 marks a
        // non-recurring item, which is rejected with a message pointing to the non-recurring list.
        if (SWCStringUtils.isNotEmpty(cycle)) {
            isRecur = !cycle.equals("0");
        }
        if (!isRecur) {
            String errorMsg = ResManager.loadKDString("{0}：“{1}”为非循环业务项目，请在非循环业务数据列表中操作导入。",
                "BizDataValidator_30", "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 导入时对业务项目值的校验
     * 
     * @param dataEntity
     *            循环项业务数据实体
     * @param bizItem
     *            业务项目
     * @param personName
     *            工资档案所属员工
     * @param bizItemName
     *            业务项目名称
     * @return 通过则返回true
     */
    private boolean checkImportValue(ExtendedDataEntity dataEntity, DynamicObject bizItem, String personName,
        String bizItemName) {
        // Validates the raw imported text in datavalue according to the item's data type. For
        // dates, it writes a normalised form back into the record. Types other than text, number,
        // amount and date pass once the value is non-empty.
        DynamicObject data = dataEntity.getDataEntity();
        String strValue = data.getString("datavalue");
        // An empty value fails for every data type, before the type is looked at.
        if (SWCStringUtils.isEmpty(strValue)) {
            // 导入的文字值为空
            String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不可为空。", "BizDataValidator_2",
                "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        // Uses the same type ids as checkSaveValue, but here number and amount are both parsed
        // from the text in datavalue.
        long dataTypeId = bizItem.getLong("datatype.id");
        // 文本
        if (dataTypeId == 1030L) {
            if (!checkTextValue(dataEntity, strValue, personName, bizItem)) {
                return false;
            }
        }

        // 数值，金额
        else if (dataTypeId == 1010L || dataTypeId == 1020L) {
            // Number and amount share the parse step, and any sign or zero is accepted. Amounts
            // are then checked only against the currency and its precision; numbers are checked
            // against the item's range and then its scale. For example, 12.345 as an amount with
            // currency precision 2 fails on scale 3.
            BigDecimal value = null;
            // （1）可以输入任意数值，包括0、负数；
            try {
                value = new BigDecimal(strValue);
            } catch (Exception e) {
                String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。", "BizDataValidator_01",
                    "swc-hsas-opplugin", new Object[0]);
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
            // checkCurrency runs first, so checkAmountAccuracy can read amtprecision from a
            // currency known to be present.
            if (dataTypeId == 1020L) {
                if (!checkCurrency(dataEntity, personName, data, bizItem, bizItemName)) {
                    return false;
                }
                /*
                 * 字段：数据精度（此精度取 币种基本信息上的数据精度） 清单：精度位 导入校验： 可以输入任意数值，金额精度在币种设置的精度位数以内；
                 * 如果在币种设置的金额精度以外，则导入失败。
                 */
                if (!checkAmountAccuracy(dataEntity, personName, data, value)) {
                    return false;
                }
            } else {
                // 是否在最大最小值范围内
                if (!checkMaxValAndMinVal(dataEntity, personName, data, bizItem, bizItemName, value)) {
                    return false;
                }
                // （2）校验数值精度:小数位 ≤ 数据精度:小数位数（模板上的数字精度）
                if (!checkDecimalAccuracy(dataEntity, personName, bizItem, bizItemName, value)) {
                    return false;
                }
            }
        }

        // 日期
        else if (dataTypeId == 1050L) {
            Date value = null;
            try {
                // 校验日期格式
                if (!SWCDateTimeUtils.validDateEffecitive(strValue)) {
                    String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。", "BizDataValidator_01",
                        "swc-hsas-opplugin", new Object[0]);
                    errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                    this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                    return false;
                }
                // parseDate is called here without a pattern, and the parsed date is written back
                // as yyyy-MM-dd text. Every accepted input form is thus stored in one form before
                // the range check and the later checks.
                value = SWCDateTimeUtils.parseDate(strValue);
                // 统一日期格式为yyyy-MM-dd
                data.set("datavalue", SWCDateTimeUtils.format(value, "yyyy-MM-dd"));
            } catch (ParseException e) {
                String errorMsg = ResManager.loadKDString("{0}：“{1}”的值不合法。", "BizDataValidator_01",
                    "swc-hsas-opplugin", new Object[0]);
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }

            // 是否在最早最晚日期内
            if (!checkDateValue(dataEntity, personName, data, bizItem, value)) {
                return false;
            }
        }

        return true;
    }

    /**
     * （1）可以输入任意数值，包括0、负数； （2）校验数值精度:小数位 ≤ 数据精度:小数位数（模板上的数字精度）
     * 
     * @param dataEntity
     * @param personName
     * @param bizItem
     * @param bizItemName
     * @param value
     * @return
     */
    private boolean checkDecimalAccuracy(ExtendedDataEntity dataEntity, String personName, DynamicObject bizItem,
        String bizItemName, BigDecimal value) {
        // BigDecimal.scale counts the written fractional digits, including trailing zeros: 1.50
        // has scale 2 and fails a scalelimit of 1, while 15 has scale 0. Exponent forms such as
        // 1E+3 give a negative scale, which passes any non-negative limit.
        int scalelimit = bizItem.getInt("scalelimit");
        int scale = value.scale();
        if (scale > scalelimit) {
            String errorMsg = ResManager.loadKDString("{0}：值需在数据精度要求“{1}位小数”内。",
                "RecurBizDataValidator_2", "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, personName, scalelimit);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 可以输入任意数值，金额精度在币种设置的精度位数以内； 如果在币种设置的金额精度以外，则导入失败。
     * 
     * @param dataEntity
     * @param personName
     * @param data
     * @param value
     * @return
     */
    private boolean checkAmountAccuracy(ExtendedDataEntity dataEntity, String personName, DynamicObject data,
        BigDecimal value) {
        // Uses the same scale rule as checkDecimalAccuracy, with the limit taken from the record
        // currency's amtprecision. The currency must be present; the import path ensures this by
        // calling checkCurrency first.
        DynamicObject usedCurrency = data.getDynamicObject("currency"); // 业务数据上的币种
        int amtprecision = usedCurrency.getInt("amtprecision");
        int scale = value.scale();
        if (scale > amtprecision) {
            String errorMsg = ResManager.loadKDString("{0}：值需在数据精度要求“{1}位小数”内。",
                "RecurBizDataValidator_2", "swc-hsas-opplugin", new Object[0]);
            errorMsg = MessageFormat.format(errorMsg, personName, amtprecision);
            this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            return false;
        }
        return true;
    }

    /**
     * 校验业务数据生效日期、失效日期是否合法
     * 
     * @param dataEntity
     *            循环项业务数据实体
     * @param personName
     *            工资档案所属员工
     * @param bizItemName
     *            业务项目名称
     * @return 合法则返回true
     */
    private boolean checkEffectiveDate(ExtendedDataEntity dataEntity, String personName, String bizItemName) {
        // Reads the dates from the entity itself, not from a passed-in data object; personName and
        // bizItemName are used only in the message.
        DynamicObject data = dataEntity.getDataEntity();
        Date bsed = data.getDate("bsed");
        Date bsled = data.getDate("bsled");

        // A record with no expiry date is open-ended and always passes this check.
        if (bsled == null) {
            // 失效日期为空则直接结束

        } else {
            // 生效日期晚于失效日期则不合法
            if (bsed.after(bsled)) {
                // Equal effective and expiry dates pass, since only a bsed strictly after bsled is
                // rejected.
                String errorMsg = ResManager.loadKDString("{0}：“{1}”失效日期需≥生效日期。",
                    "RecurBizDataValidator_18", "swc-hsas-opplugin", new Object[0]);
                errorMsg = MessageFormat.format(errorMsg, personName, bizItemName);
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
                return false;
            }
        }
        return true;
    }

}
