/*
 * Validates calculation-rule records before save, submit, audit and confirm-change operations by
 * attaching error messages to each failing record. For those operations, validate() first builds
 * one map of rule number to stored after-calculation type, then checks each record in turn. The
 * checks cover fields that cannot change on import, drafts on submit, area type and country, and
 * the tax switch. After those come the net and total salary items, and then a per-row pass in
 * checkEntryData that calls checkProrationRuleData and checkSalaryItemArea. For saveasdraft, only
 * the area-type and country check runs. Some row checks also write to the entry: they force the
 * data source for tax result items and clear the proration rule when the strategy is "1".
 */
package kd.swc.hsas.opplugin.validator.basedata;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.calrule.CalRuleCommonService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CalRuleSaveValidator extends SWCDataBaseValidator {

    /**
     * Area-type codes compared with the areatype field: "1" must have no country (country id 0),
     * and "2" must have one (non-zero country id).
     */
    private static final String FIELD_AREATYPE_GENERAL = "1";
    private static final String FIELD_AREATYPE_ASSIGN = "2";

    /**
     * 定义导入时不能被修改的字段
     */
    private static final Set<String> MUST_FIXED_FIELD_SET = new LinkedHashSet<>(
            Arrays.asList("number", "areatype", "country.id"));

    /**
     * Dispatches on the operation key, so any key other than the five full-check keys and
     * saveasdraft adds no messages here beyond super.validate().
     */
    @Override
    public void validate() {
        super.validate();
        // May be null, and in that case the fixed-field import check below is skipped for every
        // record.
        CalRuleCommonService instanceForImport = CalRuleCommonService.createInstanceForImport(getOption(),
                dataEntities);
        // Only the "isDetail" key is read from these variables; when it is present, the draft
        // check on submit is bypassed.
        Map<String, String> variables = getOption().getVariables();
        if ("save".equals(getOperateKey()) || "submit".equals(getOperateKey())
                || "audit".equals(getOperateKey())
                || "donothing_confirmchange".equals(getOperateKey())
                || "confirmchange".equals(getOperateKey())) {
            // Queried once for the whole batch, so each record's after-calculation type check
            // below is a map lookup rather than a query.
            Map<String, String> dataMap = querypayRollScenes();
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // 导入时不允许修改编码、国家/地区类型和国家
                if (instanceForImport != null && instanceForImport.checkFexFieldChangedWhenImport(dataEntity,
                        MUST_FIXED_FIELD_SET)){
                    // Followed by continue, so a record that changed a fixed field during import
                    // gets only this message and none of the later checks.
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("导入时不允许修改编码和国家/地区。",
                            "CalRuleSaveValidator_16",
                            "swc-hsas-opplugin", new Object[0]));
                    continue;
                }
                DynamicObject dynamicObject = dataEntity.getDataEntity();

                //草稿不允许提交
                if (SWCStringUtils.equals("submit", getOperateKey()) && checkIsDraft(
                        dataEntity, variables.containsKey("isDetail"))) {
                    continue;
                }

                // Unlike the checks around it, this one does not stop the loop, so a record with a
                // bad area setting still gets the tax and entry checks.
                checkAreaTypeAndCountry(dataEntity);
                // 通用场景不支持启用个税计算
                String areatype = dynamicObject.getString("areatype");
                String openTaxCal = dynamicObject.getString("opentaxcal");
                // Example: areatype "1" with opentaxcal "1" fails here, while areatype "2" with
                // opentaxcal "1" passes on to the entry checks.
                if (SWCStringUtils.isNotEmpty(areatype) && FIELD_AREATYPE_GENERAL.equals(areatype) && "1".equals(openTaxCal)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("国家/地区类型为通用时，启用个税计算不能为是。",
                            "CalRuleSaveValidator_20", "swc-hsas-opplugin", new Object[0]));
                    continue;
                }

                DynamicObjectCollection entryentityColl = (DynamicObjectCollection) dynamicObject.get("calruleitementry"); // 分录
                // 没有分录直接跳过
                if (entryentityColl == null || entryentityColl.size() == 0) {
                    // Because this continue comes first, a rule with no entry rows also skips the
                    // after-calculation type check further down.
                    continue;
                }
                // 校验总薪资和净薪资项目是否在分录中
                checkNetAndTotalSalaryItem(dataEntity, entryentityColl, dynamicObject);
                //校验分录
                checkEntryData(dataEntity, entryentityColl, dynamicObject);

                // 确认变更或保存时校验核算后处理类型
                if ("confirmchange".equals(getOperateKey()) || "save".equals(getOperateKey())) {
                    //如果发生薪资核算场景关联，计算规则的核算后处理类型不允许发生变化
                    String number = dynamicObject.getString("number");
                    // A number missing from dataMap returns null, which counts as empty, so only
                    // rules found by querypayRollScenes are held to their stored value. Example:
                    // stored "1" and submitted "2" adds a fatal error.
                    if (SWCStringUtils.isNotEmpty(dataMap.get(number))
                            && !SWCStringUtils.equals(dataMap.get(number), dynamicObject.getString("aftercaltype"))) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("计算规则已被薪资核算场景引用，“核算后处理类型”请与变更前保持一致。",
                                "CalRuleSaveValidator_21", "swc-hsas-opplugin", new Object[0]));
                        continue;
                    }
                }

            }
        } else if ("saveasdraft".equals(getOperateKey())) {
            //校验国家、国家/地区类型是否填写
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                // Drafts only need a consistent area type and country; entry rows and tax settings
                // are not checked here.
                checkAreaTypeAndCountry(dataEntity);
            }
        }

    }

    /**
     *
     * @Description 查询薪资核算场景绑定的计算规则
     */
    private HashMap<String, String> querypayRollScenes() {
        // Works in three queries: audited ("C") rules with the batch's numbers, then payroll
        // scenes that point at their boid values, then the current-version rows of those rules.
        // The map stays empty unless at least one scene is kept.
        HashMap<String, String> dataMap = new HashMap<>(10);
        Set<Long> pkList = new HashSet<>(10);
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<String> billNos = new HashSet<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            billNos.add(dataEntity.getDataEntity().getString("number"));
        }
        SWCDataServiceHelper helperCal = new SWCDataServiceHelper("hsas_calrule");
        // 查询计算规则
        String selectCalProperties = "boid,name,number,aftercaltype";
        QFilter pkFilterCal = new QFilter("number", QCP.in, billNos);
        QFilter statusFilterCal = new QFilter("status", QCP.equals, "C");
        // The number condition is joined onto the status filter, and filtersCal holds only that
        // one object for both rule queries.
        statusFilterCal.and(pkFilterCal);
        QFilter[] filtersCal = {statusFilterCal};
        DynamicObject[] queryCal = helperCal.query(selectCalProperties, filtersCal);
        for (DynamicObject dynamicObject : queryCal) {
            pkList.add(dynamicObject.getLong("boid"));
        }
        //查询当前计算规则的业务数据，是否存在已发布状态的薪资核算场景
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        // 查询字段
        String selectProperties = "name,number,aftercaltype,status,datastatus";
        // Matches scenes by calrule.id against the boid values gathered above.
        QFilter pkFilter = new QFilter("calrule.id", QCP.in, pkList);
        List<DynamicObject> dynamicObjectList = new ArrayList<>(10);
        QFilter[] filters = {pkFilter};
        // 查询,过滤掉作废数据
        DynamicObject[] query = helper.query(selectProperties, filters);
        for (DynamicObject dynamicObject : query) {
            // Keeps every scene except one whose datastatus is "-2" while its status is also "C".
            // A scene with only one of those two values is still kept.
            if ((!(dynamicObject.getString("datastatus").equals("-2") && dynamicObject.getString("status").equals("C")))) {
                dynamicObjectList.add(dynamicObject);
            }
        }
        // 查询当前计算规则中符合的业务数据
        if (dynamicObjectList.size() > 0) {
            // Adding this condition to statusFilterCal, the single element of filtersCal, lets the
            // second query reuse the same array but return only current-version rows.
            QFilter statusFilterCalVer = new QFilter("iscurrentversion", QCP.equals, "1");
            statusFilterCal.and(statusFilterCalVer);
            DynamicObject[] queryVer = helperCal.query(selectCalProperties, filtersCal);
            for (DynamicObject dynamicObject : queryVer) {
                // 找到原计算规则
                String aftercaltype = dynamicObject.getString("aftercaltype");
                // 计算规则编码
                String number = dynamicObject.getString("number");
                // Keyed by rule number; if two returned rows share a number, the later one
                // overwrites the earlier one.
                dataMap.put(number, aftercaltype);
            }
        }
        return dataMap;
    }

    /**
     * calRuleObj and dataEntity.getDataEntity() are the same object when called from validate();
     * the tax switch is read from the first and the other fields from the second.
     */
    private void checkNetAndTotalSalaryItem(ExtendedDataEntity dataEntity, DynamicObjectCollection entryentityColl,
                                            DynamicObject calRuleObj) {
        DynamicObject calRule = dataEntity.getDataEntity();
        // 总工资项Id
        long totalItemId = calRule.getLong("totalsalary.id");
        // 实发项Id
        long netItemId = calRule.getLong("netsalary.id");
        // 核算后处理类型
        String afterCalType = calRule.getString("aftercaltype");
        //获取所有薪酬项目Id
        List<Long> salaryItemIdList = entryentityColl.stream().map(obj -> obj.getLong("salaryitem.id")).collect(Collectors.toList());
        //启用个税计算
        String openTaxCal = calRuleObj.getString("opentaxcal");
        //总工资维护的薪酬项目未在“薪酬项目”列中，请将其添加进计算规则。
        if(!SWCStringUtils.equals(openTaxCal, "0") && !SWCStringUtils.equals(afterCalType, "2")){
            if (!salaryItemIdList.contains(totalItemId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("总薪资维护的薪酬项目未在“薪酬项目”列中。",
                        "CalRuleSaveValidator_13", "swc-hsas-opplugin", new Object[0]));
            }
            if (!salaryItemIdList.contains(netItemId)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("指定为净薪资的薪酬项目未包含在“薪酬项目构成及计算公式”中。",
                        "CalRuleSaveValidator_11",  "swc-hsas-opplugin", new Object[0]));
            }
        }
        //核算后处理类型为“2”时，只校验已设置的项目
        if(SWCStringUtils.equals(afterCalType, "2")){

            // With type "2", an id of 0 counts as not set and is not required. Example: total id 0
            // with net id 12 missing from the rows gives only the net-salary error.
            if (!salaryItemIdList.contains(totalItemId) && (totalItemId>0)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("总薪资维护的薪酬项目未在“薪酬项目”列中。",
                        "CalRuleSaveValidator_13","swc-hsas-opplugin", new Object[0]));
            }
            if (!salaryItemIdList.contains(netItemId) && (netItemId > 0)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("指定为净薪资的薪酬项目未包含在“薪酬项目构成及计算公式”中。",
                        "CalRuleSaveValidator_11","swc-hsas-opplugin", new Object[0]));
            }
        }

    }

    private void checkEntryData(ExtendedDataEntity dataEntity, DynamicObjectCollection entryentityColl,
                                DynamicObject calRuleObj) {
        // index is the 1-based row number used in messages; it is incremented before any skip, so
        // it always matches the row's position in the collection.
        int index = 0;
        boolean haveNoItemForPreTax = false;
        boolean haveNoItemForAfterTax = false;
        boolean haveSourceItem = false;
        boolean haveResultItem = false;
        String openTaxCal = calRuleObj.getString("opentaxcal");
        int lastPreTaxItemIndex = 0;
        List<Integer> afterTaxItemIndexList = new ArrayList<>(10);
        for (DynamicObject entry : entryentityColl) {
            index++;
            //薪酬项目
            DynamicObject salaryitemObj = (DynamicObject) entry.get("salaryitem"); // 薪酬项目
            // Rows without a salary item are skipped entirely and do not count toward the ordering
            // or four-category checks.
            if(salaryitemObj == null){
                continue;
            }
            // A calblock of "0" marks a pre-tax row. Only the last pre-tax position is kept, which
            // is enough to test whether any post-tax row comes before it.
            if ("0".equals(salaryitemObj.getString("calblock"))) {
                lastPreTaxItemIndex = index;
            } else {
                afterTaxItemIndexList.add(index);
            }
            long dataTypeId = entry.getLong("salaryitem.datatype.id"); // 数据类型id
            Boolean ispayoutitem = entry.getBoolean("ispayoutitem"); // 是否是实发项
            // ispayoutitem is unboxed here. A non-amount item marked as the payout item gets this
            // message, and continue then skips the row's other checks.
            if(DataTypeEnum.AMOUNT.getDbId() != dataTypeId && ispayoutitem){
                //只能将数据类型为“金额”的薪酬项目设置为实发项目。
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT,
                        ResManager.loadKDString("第%s行分录。只能将数据类型为“金额”的薪酬项目设置为实发项目。",
                                "CalRuleSaveValidator_2", "swc-hsas-opplugin", new Object[0]), index));
                continue;
            }
            // A false result means checkProrationRuleData has already added a message, and the
            // row's remaining checks are skipped.
            if(!checkProrationRuleData(entry,dataEntity,calRuleObj,index)){
                continue;
            }
            // 校验薪酬项目的国家/地区
            String errorMsg = ResManager.loadKDString("第%s行分录，请填写符合国家/地区的薪酬项目。",
                    "CalRuleSaveValidator_7", "swc-hsas-opplugin", new Object[0]);
            checkSalaryItemArea(dataEntity, salaryitemObj, calRuleObj, index, errorMsg);
            // 校验计算公式的国家/地区
            DynamicObject formulabaseDynamicObject = (DynamicObject) entry.get("formula"); // 计算公式
            if (null != formulabaseDynamicObject) {
                errorMsg = ResManager.loadKDString("第%s行分录，请填写符合国家/地区的计算公式。",
                        "CalRuleSaveValidator_10", "swc-hsas-opplugin", new Object[0]);
                checkSalaryItemArea(dataEntity, formulabaseDynamicObject, calRuleObj, index, errorMsg);
            }

            // 校验计算公式的最初生效日期不晚于计算规则的生效日期
            Date bsed = dataEntity.getDataEntity().getDate("bsed");
            if(bsed == null){
                // Leaves the whole method, so when the rule has no effective date the later rows,
                // the ordering check and the four-category check are all skipped.
                return; // 生效日期为空时返回
            }
            Date formulaBsed = entry.getDate("formula.firstbsed");
            // Flags a formula whose first effective date is a later day than the rule's own
            // effective date; a formula with no such date passes.
            if(formulaBsed != null && SWCDateTimeUtils.dayBefore(bsed, formulaBsed)){
                errorMsg = ResManager.loadKDString("当前计算规则模板内存在尚未生效的计算公式，可能会导致计算错误，请重新选择公式或调整公式的最初生效日期:第{0}行分录，请填写正确的计算公式。", "CalRuleSaveValidator_9",
						"swc-hsas-opplugin", new Object[]{index});
                addErrorMessage(dataEntity, errorMsg);
            }


            // Classifies each checked row into one of four groups. The tax tag takes precedence
            // over calblock, so a source or result item is never counted as a non-tax item.
            if(SWCStringUtils.equals(salaryitemObj.getString("taxtag"), "1")){
                // 存在源项目
                haveSourceItem = true;
            } else if(SWCStringUtils.equals(salaryitemObj.getString("taxtag"), "2")){
                // 存在结果项目
                haveResultItem = true;
            } else if(SWCStringUtils.equals(salaryitemObj.getString("calblock"), "0")){
                // 存在在计算前的非个税项目
                haveNoItemForPreTax = true;
            } else {
                // 存在在计算后的非个税项目
                haveNoItemForAfterTax = true;
            }

            // 个税计算开关项目检查
            if(SWCStringUtils.equals(openTaxCal, "0")){
                // 检查数据来源
                String dataSource = entry.getString("datasource");
                // With the tax switch off, data source "6" is rejected on every row, whatever the
                // item's tax tag.
                if(SWCStringUtils.equals(dataSource, "6")){
                    String salaryItemName = entry.getString("salaryitem.name");
                    errorMsg = ResManager.loadKDString("第{0}行{1}，个税计算开关未开启数据来源请选择计算公式/结果覆盖。", "CalRuleSaveValidator_14", "swc-hsas-opplugin", new Object[]{index, salaryItemName});
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            } else if(SWCStringUtils.equals(openTaxCal, "1")){
                // 个税标签为“2”时固定数据来源；为“0”或“1”时数据来源不能为“6”
                String taxTag = salaryitemObj.getString("taxtag");
                if(SWCStringUtils.equals(taxTag, "2")){
                    // With the tax switch on, result items are forced to source "6" with result
                    // cover "0" instead of being checked, so the saved row is changed.
                    entry.set("datasource", "6");
                    entry.set("allowresultcover", "0");
                } else if(SWCStringUtils.equals(taxTag, "0") || SWCStringUtils.equals(taxTag, "1")){
                    String dataSource = entry.getString("datasource");
                    if(SWCStringUtils.equals(dataSource, "6")){
                        errorMsg = ResManager.loadKDString("个税计算开关开启时，当薪酬项目的“个税标签”不等于“个税结果项目”时，不能选择“数据来源”等于“个税云服务”。", "CalRuleSaveValidator_15",
                                "swc-hsas-opplugin", new Object[0]);
                        this.addErrorMessage(dataEntity, errorMsg);
                    }
                }
            }
        }

        // Example: rows 1 pre-tax, 2 post-tax, 3 pre-tax give lastPreTaxItemIndex 3, so row 2 is
        // reported; rows 1 pre, 2 post, 3 post report nothing.
        for(Integer calIndex : afterTaxItemIndexList){
            if(lastPreTaxItemIndex > calIndex){
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT,
                        ResManager.loadKDString("第%s行，薪酬项目计算区段为税后，计算顺序不可排列在税前项目之前。",
                                "CalRuleSaveValidator_19", "swc-hsas-opplugin", new Object[0]), calIndex));
            }
        }

        // 国家/地区类型为指定且开启个税计算时，需至少包含这四类项目
        if(SWCStringUtils.equals(openTaxCal, "1")){
            String areaType = calRuleObj.getString("areatype");
            // Needs at least one row in each of the four groups set in the loop, and only when the
            // area type is "2" and the tax switch is on.
            if(SWCStringUtils.equals(areaType, "2") &&
                    (!haveResultItem || !haveSourceItem || !haveNoItemForAfterTax || !haveNoItemForPreTax)){
                String msg = ResManager.loadKDString("计算规则中，至少包含一个税前的非个税项目、税前的个税源项目、税后的个税结果项目、税后的非个税项目。",
                        "CalRuleSaveValidator_12", "swc-hsas-opplugin", new Object[0]);
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }

    /**
     * 检查分段折算策略的规则,是否符合现有的业务需求
     * @param entry 现在的分录数据
     * @param dataEntity 计算规则模板主档数据
     * @param calRuleObj Dynamic对象 目前的计算规则数据
     * @param index 分录的序号
     * @return 校验是否通过
     */
    private boolean checkProrationRuleData(DynamicObject entry,ExtendedDataEntity dataEntity,DynamicObject calRuleObj,int index){
        // Works out the row's segment-proration strategy. Returning false skips the row's later
        // checks in checkEntryData.
        String isCovert = entry.getString("isconvert");
        long dataTypeId = entry.getLong("salaryitem.datatype.id");
        // The && binds tighter than ||, so a row passes into the block when it does not use the
        // segment proration strategy "2", or when it uses "2" with data source "1" and an amount
        // or numeric data type. Any other row using "2" falls through to the error at the end.
        if ("1".equals(entry.getString("datasource")) && (dataTypeId == DataTypeEnum.AMOUNT.getDbId()
                || dataTypeId == 1010L) || !"2".equals(isCovert)) {
            // Strategy "2" has passed the data-source and type test above, but it still needs a
            // proration rule chosen.
            if(SWCStringUtils.equals(isCovert,"2") && entry.getLong("customprorationrule.id") == 0){
                String errorMsg = ResManager.loadKDString("第{0}行分录，分段折算策略设置为启用折算规则，分段折算规则不能为空。",
                        "CalRuleSaveValidator_5", "swc-hsas-opplugin", new Object[]{index});
                addErrorMessage(dataEntity, errorMsg);
                return false;
            }
            // Strategy "1" clears any chosen proration rule from the entry and passes without
            // further checks.
            if(SWCStringUtils.equals(isCovert,"1")){
                entry.set("customprorationrule",null);
                return true;
            }
            // For strategies other than "1" and "2" that reach here, the rule may be absent; such a
            // row has no rule to check.
            DynamicObject prorationRule = entry.getDynamicObject("customprorationrule");
            if(prorationRule == null){
                return true;
            }
            // Rejects a proration rule that first takes effect on a later day than the calculation
            // rule's effective date; a rule with no first date passes.
            if(prorationRule.getDate("firstbsed") != null && SWCDateTimeUtils.dayAfter(prorationRule.getDate("firstbsed"),calRuleObj.getDate("bsed"))){
                String errorMsg = ResManager.loadKDString("第{0}行分录，分段折算规则的最早生效日期必须早于或等于计算规则当前的生效日期。",
                        "CalRuleSaveValidator_4", "swc-hsas-opplugin", new Object[]{index});
                addErrorMessage(dataEntity, errorMsg);
                return false;
            }
            String errorMsg = ResManager.loadKDString("第%s行分录，请填写符合国家/地区的分段折算规则。",
                    "CalRuleSaveValidator_3", "swc-hsas-opplugin", new Object[0]);
            // Area mismatches add a message but still return true, so the row's formula and tax
            // checks still run.
            checkSalaryItemArea(dataEntity, prorationRule, calRuleObj, index, errorMsg);
            return true;
        }
        // Reached only by strategy "2" rows whose data source is not "1" or whose item type is
        // neither amount nor 1010.
        String errorMsg = ResManager.loadKDString("第{0}行分录，数据来源为计算公式，且薪酬项目数据类型为金额或数值时，才可启用分段折算规则。",
                "CalRuleSaveValidator_18", "swc-hsas-opplugin", new Object[]{index});
        addErrorMessage(dataEntity, errorMsg);
        return false;
    }

    /**
     * Reports an empty area type, type "2" with no country, or type "1" with a country. Example:
     * type "2" with country 0 fails, and type "2" with country 5 passes.
     */
    private void checkAreaTypeAndCountry(ExtendedDataEntity dataEntity){
        DynamicObject obj = dataEntity.getDataEntity();
        String areatype = obj.getString("areatype");
        long countryId = obj.getLong("country.id");
        // 国家/地区类型为空，或为指定但未选择国家，或为通用但选择了国家时报错
        boolean check = SWCStringUtils.isEmpty(areatype) ||
                (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype) && 0 == countryId) ||
                (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype) && 0 != countryId);
        if(check){
            String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。",
                    "CalRuleSaveValidator_6", "swc-hsas-opplugin",
                    new Object[0]);
            this.addErrorMessage(dataEntity, String.format(Locale.ROOT, errorMsg, obj.getString("name")));
            return;
        }
    }

    /**
     * @Description 当计算规则为草稿时将其拦截 只有提交时需要这么做
     **/
    private boolean checkIsDraft(ExtendedDataEntity extendedDataEntity, boolean isDetail) {
        // Only adds a message when isDetail is false and the record is flagged as a draft; the
        // caller then skips all remaining checks for that record.
        if(!isDetail && extendedDataEntity.getDataEntity().getBoolean("isdraft")) {
            String errorMsg = ResManager.loadKDString("计算规则“{0}”的状态为草稿，不允许提交。",
                    "CalRuleSaveValidator_17", "swc-hsas-opplugin", new Object[0]);
            // MessageFormat fills {0} in the loaded text with the rule's name.
            addErrorMessage(extendedDataEntity,MessageFormat.format(errorMsg,extendedDataEntity.getDataEntity().getString("name")));
            return true;
        }
        return false;
    }

    /**
     * entry can be a salary item, a formula or a proration rule. errMsg must contain a %s
     * placeholder, which is filled with the row index.
     */
    private void checkSalaryItemArea(ExtendedDataEntity dataEntity, DynamicObject entry, DynamicObject calRuleObj, int index, String errMsg){
        String areatype = calRuleObj.getString("areatype");
        long calRuleCountryId = calRuleObj.getLong("country.id");
        // 计算规则的国家/地区类型为空，或为指定但未选择国家，或为通用但选择了国家时不校验
        boolean skipCheck = SWCStringUtils.isEmpty(areatype) ||
                (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype) && 0 == calRuleCountryId) ||
                (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype) && 0 != calRuleCountryId);
        // Skips when the rule's own area setting is one that checkAreaTypeAndCountry reports, so
        // an invalid rule is not also blamed on every row.
        if(skipCheck){
            return;
        }

        String itemAreatype = entry.getString("areatype");
        long itemCountryId = entry.getLong("country.id");

        //如果是空，则报错
        if(SWCStringUtils.isEmpty(itemAreatype)) {
            // Does not return afterwards, so a row with an empty area type can also collect the
            // same message from the branch below.
            this.addErrorMessage(dataEntity, String.format(Locale.ROOT, errMsg, index));
        }

        // A general rule accepts only general items that have no country.
        if(SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype)){
            // 计算规则的国家和地区类型为通用
            if(!SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, itemAreatype)) {
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT, errMsg, index));
            }
            if(0 != itemCountryId){
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT, errMsg, index));
            }
        } else if(SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype)){
            // 计算规则的国家和地区类型为指定，薪酬项目为指定但未选择国家
            if(SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, itemAreatype) && 0 == itemCountryId){
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT, errMsg, index));
            }
            // 薪酬项目的国家须为空，或者等于计算规则的国家
            if(0 != itemCountryId && itemCountryId != calRuleCountryId){
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT, errMsg, index));
            }
            // 薪酬项目为通用但选择了国家
            if(SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, itemAreatype) && itemCountryId != 0){
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT, errMsg, index));
            }
        }
    }
}
