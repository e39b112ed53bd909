/*
 * Save operation plugin for recurring business data. On save or submit it normalises each entity's
 * data source, value scale, extra-property entries and dates. On audit it uses BizDataHelper to
 * find older records for the same salary file and business item whose end date must change. It
 * updates those records, writes end-date change records and modification records, and sends
 * data-source-3 rows to the hpdi service, all inside one new transaction. onPreparePropertys loads
 * the fields these steps read, onAddValidators registers the validators, and
 * beforeExecuteOperationTransaction dispatches by operation key.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataValidator;
import kd.swc.hsas.opplugin.validator.bizdatatpl.RecurBizDataValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 保存操作插件
 */
public class RecurBizDataSaveOp extends SWCDataBaseOp {

    /**
     * Shared logger; validation start, save start and after-operation are each logged with the
     * current time in milliseconds.
     */
    public static final Log log = LogFactory.getLog(RecurBizDataSaveOp.class);

    /**
     * Declares the field paths loaded with the data entities. The save path reads bizitem,
     * datavalue, decimalvalue, datevalue, currency.amtprecision and recurbizpropentry with
     * bizitemprop.name. The audit path reads salaryfile, bizitem, identifynumber, bsled and
     * datasources.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("bizitem");
        e.getFieldKeys().add("bizitem.isminvalnull");
        e.getFieldKeys().add("bizitem.ismaxvalnull");
        e.getFieldKeys().add("bizitem.ctrlstrategy");
        e.getFieldKeys().add("bizitem.isextprop");
        e.getFieldKeys().add("bizitem.bizitempropentry.bizitemprop");
        e.getFieldKeys().add("salaryfile.employee");
        e.getFieldKeys().add("salaryfile.person");
        e.getFieldKeys().add("salaryfile.employee.id");
        e.getFieldKeys().add("salaryfile.org.id");
        e.getFieldKeys().add("calperiodtype");
        e.getFieldKeys().add("calperiod");
        e.getFieldKeys().add("bsed");
        e.getFieldKeys().add("bsled");
        e.getFieldKeys().add("datavalue");
        e.getFieldKeys().add("datasources");
        e.getFieldKeys().add("decimalvalue");
        e.getFieldKeys().add("datevalue");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("currency.amtprecision");
        e.getFieldKeys().add("auditstatus");
        e.getFieldKeys().add("identifynumber");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.datatype");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.datalength");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.scalelimit");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.isminvalnull");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.minvalue");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.ismaxvalnull");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.maxvalue");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.earliestdate");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.lastdate");
        e.getFieldKeys().add("recurbizpropentry.bizitemprop.name");
        e.getFieldKeys().add("recurbizpropentry.propdatavalue");
        e.getFieldKeys().add("propval");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        log.info("start validate recurbizdata,time:{}",
            System.currentTimeMillis());
        // Both validators are registered here, and validators run before the transaction events
        // below.
        args.addValidator(new RecurBizDataValidator());
        args.addValidator(new BizDataValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        final DynamicObject[] dataEntities = e.getDataEntities();
        // Save and submit share the same normalisation, audit adjusts older records, and any other
        // operation key does nothing here.
        switch (e.getOperationKey()) {
            case "save":
            case "submit":
                log.info("start save recurbizdata,time:{}",
                    System.currentTimeMillis());
                doSaveBizData(dataEntities);
                // Runs after doSaveBizData but touches only bsed and bsled, which doSaveBizData
                // does not set, so the order of the two calls does not matter.
                formatDate(dataEntities);
                break;
            case "audit":
                doAuditBizData(dataEntities);
                break;
            default:
                break;

        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        log.info("after execute recurbizdata,time:{}",
            System.currentTimeMillis());
    }

    /* 日期格式化
     * */
    private void formatDate(DynamicObject[] dynamicObjects) {
        // Each non-null bsed and bsled is passed through the yyyy-MM-dd pattern, which keeps only
        // the day, e.g. an afternoon time becomes midnight of the same day. If formatting throws
        // ParseException, the original date is written back unchanged.
        Date bsed;
        Date bsled;
        for (DynamicObject dynamicObject : dynamicObjects) {
            bsed = dynamicObject.getDate("bsed");
            if (bsed != null) {
                try {
                    bsed = SWCDateTimeUtils.formatDateToDate(bsed, "yyyy-MM-dd");
                } catch (ParseException e) {
                    log.info("NonrecurbizDataSaveOp bsed formate error!");
                }
                dynamicObject.set("bsed", bsed);
            }
            bsled = dynamicObject.getDate("bsled");
            if (bsled != null) {
                try {
                    bsled = SWCDateTimeUtils.formatDateToDate(bsled, "yyyy-MM-dd");
                } catch (ParseException e) {
                    log.info("RecurbizDataSaveOp bsled formate error!");
                }
                dynamicObject.set("bsled", bsled);
            }
        }
    }

    /**
     * 审核操作处理
     *
     * @param dataEntities 生效日期数据集合
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    private void doAuditBizData(DynamicObject[] dataEntities) {
        // The first pass gathers salary-file and business-item ids for one batched lookup of
        // existing data. It also maps salaryFileId#bizItemId to the code of the record being
        // audited, e.g. file 100 and item 7 with code B01 give 100#7 -> B01. Entities without a
        // code get no entry, and if two entities share a pair, the later code wins.
        BizDataHelper bizDataHelper = new BizDataHelper();
        Set<Long> salaryFileIdSet = new HashSet<>(dataEntities.length);
        Set<Long> bizItemIdSet = new HashSet<>(dataEntities.length);
        String bizDataCode;
        Map<String, String> newBizDataInfoMap = new HashMap<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            Long salaryFileId = data.getLong("salaryfile.id");
            salaryFileIdSet.add(salaryFileId);
            Long bizItemId = data.getLong("bizitem.id");
            bizItemIdSet.add(bizItemId);
            bizDataCode = data.getString("identifynumber");
            // 存储本次操作的新数据。 格式：key: 薪资档案id#业务项目id,value:新数据的编码
            if (SWCStringUtils.isNotEmpty(bizDataCode)) {
                newBizDataInfoMap.put(salaryFileId + "#" + bizItemId, bizDataCode);
            }
        }

        // Existing recurring data comes keyed by salary file (row) and business item (column). The
        // result may be null, which is checked below and still passed to dealNeedUpdateBsledData.
        Table<Long, Long, List<DynamicObject>> oldRecurBizData =
            bizDataHelper.getRecurBizData(salaryFileIdSet, bizItemIdSet);
        // 记录旧数据修改前的截止日期（用于记录具体修改的信息）
        Map<String, Date> bizDataBsledDateMap = new HashMap<>(16);
        if (oldRecurBizData != null && oldRecurBizData.size() > 0) {
            for (Long salaryFileId : oldRecurBizData.rowKeySet()) {
                // Every row key is paired with every column key, so pairs that have no data return
                // null and are skipped.
                for (Long bizItemId : oldRecurBizData.columnKeySet()) {
                    List<DynamicObject> oldBizDataList = oldRecurBizData.get(salaryFileId, bizItemId);
                    if (oldBizDataList == null || oldBizDataList.size() == 0) {
                        continue;
                    }
                    for (DynamicObject oldBizDataObj : oldBizDataList) {
                        String oldBizDataCode = oldBizDataObj.getString("identifynumber");
                        Long oldBizItemId = oldBizDataObj.getLong("bizitem.id");
                        Date oldBsled = oldBizDataObj.getDate("bsled");
                        if (oldBsled != null) {
                            // Keyed by the old record's identifynumber#bizItemId, e.g. B00#7. It
                            // is filled before dealNeedUpdateBsledData runs and is used below as
                            // the before value, while the updated objects' bsled gives the after
                            // value. Old records without an end date get no entry.
                            bizDataBsledDateMap.put(oldBizDataCode + '#' + oldBizItemId, oldBsled);
                        }
                    }
                }
            }
        }
        List<DynamicObject> needUpdateObjList = new ArrayList<>(10);
        for (DynamicObject data : dataEntities) {
            // For each audited entity, BizDataHelper picks the older records whose end date must
            // be updated, and the results for all entities are merged into one list.
            List<DynamicObject> updateList = bizDataHelper.dealNeedUpdateBsledData(oldRecurBizData, data);
            if (updateList != null && updateList.size() > 0) {
                needUpdateObjList.addAll(updateList);
            }
        }
        // 需要记录的 “截止日期”编辑记录
        List<DynamicObject> bizDataBsledRecordList = new ArrayList<>(10);
        // Helper for the end-date change record entity; it creates the empty record objects here
        // and saves them inside the transaction below.
        SWCDataServiceHelper bsledRecordHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");

        // 需要更新到中台的数据
        List<Map<String, Object>> updateBizDataList = new ArrayList<>(10);
        // The current user is stored as modifier in both the change records and the service
        // payload.
        long userId = RequestContext.get().getCurrUserId();
        // 校验是否存在本次需要更新的数据,如果存在的话，则进行截止日期的更新操作
        if (needUpdateObjList != null && needUpdateObjList.size() > 0) {
            for (DynamicObject updateObj : needUpdateObjList) {
                // One change record per updated object. It holds the old record's code, the code
                // of the audited record for the same salaryFileId#bizItemId (null when that record
                // had no code), the end date before and after, the operate code and the modify
                // time.
                DynamicObject bsledRecordObj = bsledRecordHelper.generateEmptyDynamicObject();
                Long updateSalaryFileId = updateObj.getLong("salaryfile.id");
                bsledRecordObj.set("salaryfile", updateSalaryFileId);
                Long oldBizItemId = updateObj.getLong("bizitem.id");
                bsledRecordObj.set("bizitem", oldBizItemId);
                bizDataCode = updateObj.getString("identifynumber");
                bsledRecordObj.set("bizdatacode", bizDataCode);
                bsledRecordObj
                    .set("opbizdatacode",
                        newBizDataInfoMap.get(updateSalaryFileId + "#" + oldBizItemId));
                Date beforeBsled = bizDataBsledDateMap.get(bizDataCode + '#' + oldBizItemId);
                // beforebsled stays unset when the old record had no end date in the map.
                if (beforeBsled != null) {
                    bsledRecordObj.set("beforebsled", beforeBsled);
                }
                bsledRecordObj.set("afterbsled",
                    updateObj.getDate("bsled"));
                bsledRecordObj.set("optype",
                    BizDataOperateEnum.OPERATE_MANUAL_ADD.getCode());
                bsledRecordObj.set("modifier", userId);
                bsledRecordObj.set("modifytime", new Date());
                bizDataBsledRecordList.add(bsledRecordObj);

                String dataSources = updateObj.getString("datasources");
                // 只有数据来源为3的数据需要更新到中台
                if (!SWCStringUtils.equals(dataSources, "3")) {
                    continue;
                }
                // The service payload repeats the change record's keys and new end date, with
                // modeltype "1" and the same operate code.
                Map<String, Object> updateBizDataMap = new HashMap<>(16);
                updateBizDataMap.put("bizdatacode", bizDataCode);
                updateBizDataMap.put("operatebizdatacode",
                    newBizDataInfoMap.get(updateSalaryFileId + "#" + oldBizItemId));
                updateBizDataMap.put("bizitem", oldBizItemId);
                updateBizDataMap.put("salaryfile", updateSalaryFileId);
                updateBizDataMap.put("modeltype", "1");
                updateBizDataMap.put("operate",
                    BizDataOperateEnum.OPERATE_MANUAL_ADD.getCode());
                updateBizDataMap.put("bsled",
                    updateObj.getDate("bsled"));
                updateBizDataMap.put("modifier", userId);
                updateBizDataList.add(updateBizDataMap);
            }
        }
        // TX.requiresNew opens a transaction of its own for the end-date update, the change-record
        // save, the service call and the modification records. The finally block closes the handle
        // on every path.
        TXHandle txHandle = TX.requiresNew();
        try {
            // With nothing to update, no writes or service call happen, and only the success
            // message is logged.
            if (!needUpdateObjList.isEmpty()) {
                // 变更周期性数据表对应的业务数据截止日期
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
                helper.update(needUpdateObjList.toArray(new DynamicObject[needUpdateObjList.size()]));
                // 记录截止日期的修改记录
                if (bizDataBsledRecordList != null && bizDataBsledRecordList.size() > 0) {
                    bsledRecordHelper.save(bizDataBsledRecordList.toArray(new DynamicObject[bizDataBsledRecordList.size()]));
                }
                // 如果需要更新中台的数据
                if (updateBizDataList.size() > 0) {
                    // The whole payload list goes to the hpdi updateBizData service in one call,
                    // and the returned map is only logged.
                    Map<String, Object> result = (Map<String, Object>)SWCMServiceUtils.invokeSWCService("hpdi", "IHPDIBizDataService",
                        "updateBizData", new Object[] {updateBizDataList});
                    log.info("RecurBizDataSaveOp IHPDIBizDataService result is:{}", result);
                }
                
                //保存维护记录
                saveBizDataModifyRecord(needUpdateObjList, bizDataBsledDateMap, newBizDataInfoMap);
            }
            log.info("RecurBizDataService save DB success !");
        } catch (Exception e) {
            // Failures are logged, rolled back and rethrown, so the audit fails with them.
            log.error("RecurBizDataService save DB fail !", e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }
    
    /**
     * Builds one modification record per updated object, keyed the same way as the end-date change
     * records, and saves them all through BizDataModifyRecHelper in one batch.
     */
    private void saveBizDataModifyRecord(List<DynamicObject> dataEntities, Map<String, Date> bizDataBsledDateMap, Map<String, String> newBizDataInfoMap) {
        List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<>(10);
        BizDataModifyRecEntity dataModifyRec = null;
        String bizDataCode;
        Long updateSalaryFileId,oldBizItemId;
        for (DynamicObject data : dataEntities) {
            updateSalaryFileId = data.getLong("salaryfile.id");
            bizDataCode = data.getString("identifynumber");
            oldBizItemId = data.getLong("bizitem.id");
            // The before value is the end date captured before the update, looked up by
            // identifynumber#bizItemId; it is null when the old record had none.
            Date beforeBsled = bizDataBsledDateMap.get(bizDataCode + '#' + oldBizItemId);
            dataModifyRec = new BizDataModifyRecEntity();
            dataModifyRec.setSalaryFileId(data.getLong("salaryfile.id"));
            dataModifyRec.setBizDataNum(data.getString("identifynumber"));
            dataModifyRec.setOpBizDataNum(newBizDataInfoMap.get(updateSalaryFileId + "#" + oldBizItemId));
            dataModifyRec.setBizItemId(data.getLong("bizitem.id"));
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.BSLED.getCode());
            // A missing date is stored as a single space rather than null, for the after value as
            // well.
            String beforeUpdateBsled = beforeBsled != null  ? SWCDateTimeUtils.format(beforeBsled, "yyyy-MM-dd") : " ";
            dataModifyRec.setBeforeUpdate(beforeUpdateBsled);
            Date bsled = data.getDate("bsled");
            String afterUpdateBsled = bsled != null ? SWCDateTimeUtils.format(bsled, "yyyy-MM-dd") : " ";
            dataModifyRec.setAfterUpdate(afterUpdateBsled);
            dataModifyRec.setDataSources(data.getString("datasources"));
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_MANUAL_ADD.getCode());
            dataModifyRec.setDataId(data.getLong("id"));
            dataModifyRec.setModelType("1");
            dataModifyRecs.add(dataModifyRec);
        }
        BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
    }

    /**
     * Normalises each entity in place before the platform saves it.
     */
    private void doSaveBizData(DynamicObject[] dataEntities) {
        for (DynamicObject data : dataEntities) {
            DynamicObject bizItem = data.getDynamicObject("bizitem");
            // 数据来源默认是人工录入
            if ("1".equals(data.getString("datasources"))
                || SWCStringUtils.isEmpty(data.getString("datasources"))) {
                // An empty or "1" source becomes "1", and any other source value is kept as it is.
                data.set("datasources", "1");
            }

            String isImport = null;
            // isImport and isListOp come from the operation options. An option that is not present
            // stays null, which sends setSaveData into its rounding branch.
            Map<String, String> variables = this.getOption().getVariables();
            if (this.getOption().containsVariable("isImport")) {
                isImport = variables.get("isImport");
            }
            String isListOp = null;
            if (this.getOption().containsVariable("isListOp")) {
                isListOp = variables.get("isListOp");
            }
            setSaveData(data, bizItem, isImport, isListOp);

            // 设置周期性附加属性
            DynamicObjectCollection entryColl = data.getDynamicObjectCollection("recurbizpropentry");
            // Without property entries, the combined text propval is cleared and the entity needs
            // no further work.
            if (entryColl == null || entryColl.size() == 0) {
                data.set("propval", null);
                continue;
            }
            // 获取分录
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_recurbizdata");
            // A fresh empty entry collection receives only the entries that have text, and then
            // replaces the original, so blank entries are dropped from the saved data.
            DynamicObjectCollection newEntryColl = helper.generateEmptyEntryCollection(data, "recurbizpropentry");
            // 去除空的分录
            for (DynamicObject entryObj : entryColl) {
                String propVal = entryObj.getString("propdatavalue");

                // Together the checks reject null, empty and whitespace-only values.
                if (SWCStringUtils.isNotEmpty(propVal) && SWCStringUtils.isNotEmpty(propVal.trim())) {
                    newEntryColl.add(entryObj);
                }
            }

            // propval joins name：value pairs with full-width separators, e.g. entries A=1 and B=2
            // give A：1；B：2, with no separator after the last pair.
            StringBuilder propSb = new StringBuilder();
            if (newEntryColl != null && newEntryColl.size() > 0) {
                data.set("recurbizpropentry", newEntryColl);
                int size = newEntryColl.size();
                for (int i = 0; i < size; i++) {
                    DynamicObject newEntryObj = newEntryColl.get(i);
                    String propName = newEntryObj.getString("bizitemprop.name");
                    String propVal = newEntryObj.getString("propdatavalue");
                    propSb.append(propName).append('：').append(propVal);
                    if (i != (size - 1)) {
                        propSb.append('；');
                    }
                }
                data.set("propval", propSb.toString());
            } else {
                // Reached when every entry was blank, so propval is cleared as in the no-entry
                // case.
                data.set("propval", null);
            }
        }
    }

    /**
     * The first branch runs unless isImport and isListOp are both the string "false"; null or any
     * other value for either one selects it.
     */
    private void setSaveData(DynamicObject data, DynamicObject bizItem, String isImport, String isListOp) {
        String value = null;
        long dataTypeId = bizItem.getLong("datatype.id");

        if (isImport == null || !StringUtils.equals(isImport, Boolean.FALSE.toString()) || isListOp == null
            || !StringUtils.equals(isListOp, Boolean.FALSE.toString())) {
            // 数值和金额，根据小数位数进行判断
            if (dataTypeId == 1010L || dataTypeId == 1020L) {
                // Types 1010 and 1020 have the text in datavalue parsed and rounded half-up. The
                // scale is scalelimit, or 10 when that is empty, and for 1020 the currency's
                // amtprecision replaces it, e.g. 3.14159 with scalelimit 2 gives 3.14. Text that
                // is not a number makes the BigDecimal constructor throw. Other types keep
                // datavalue as entered.
                BigDecimal importValue = (new BigDecimal(data.getString("datavalue")));
                Object scalelimit = bizItem.get("scalelimit");
                int scale = 10;
                if (!SWCObjectUtils.isEmpty(scalelimit)) {
                    scale = Integer.parseInt(String.valueOf(scalelimit));
                }
                if (dataTypeId == 1020L){
                    scale = data.getInt("currency.amtprecision");
                }
                data.set("datavalue",
                    importValue.setScale(scale, RoundingMode.HALF_UP).toPlainString());
            }
        } else {
            // This branch rebuilds datavalue from the typed fields. 1030 keeps datavalue's own
            // text, and 1050 formats datevalue as yyyy-MM-dd. For any type not listed, value stays
            // null, so datavalue is set to null at the end.
            if (dataTypeId == 1030L) {
                value = data.getString("datavalue");
            } else if (dataTypeId == 1050L) {
                Date dateVal = data.getDate("datevalue");
                value = SWCDateTimeUtils.format(dateVal, "yyyy-MM-dd");
            } else if (dataTypeId == 1010L
                || dataTypeId == 1020L) {
                BigDecimal decv = data.getBigDecimal("decimalvalue");
                // toPlainString avoids exponent notation, e.g. 1E+3 is written as 1000.
                value = decv.toPlainString();
                Object scalelimit = bizItem.get("scalelimit");
                if(dataTypeId == 1020L){
                    // For 1020, amtprecision replaces scalelimit before the emptiness check, e.g.
                    // decimalvalue 12.345 with amtprecision 2 gives "12.35".
                    scalelimit = data.getInt("currency.amtprecision");
                }
                int scale = 10;
                if (!SWCObjectUtils.isEmpty(scalelimit)) {
                    scale = Integer.parseInt(String.valueOf(scalelimit));
                }
                BigDecimal newVal = new BigDecimal(value);
                // Half-up rounding matches the first branch, e.g. 2.5 at scale 0 gives 3.
                value = newVal.setScale(scale, RoundingMode.HALF_UP).toPlainString();
            }
            data.set("datavalue", value);
        }
    }
}
