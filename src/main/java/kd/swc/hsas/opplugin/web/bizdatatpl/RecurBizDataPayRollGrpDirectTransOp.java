/*
 * Moves recurring business data records onto the salary file that the same person holds under a
 * target payroll group, whose id arrives as the operation variable "payRollGroupId". All work runs
 * in beginOperationTransaction, which passes every entity to dealBizDatas. That method sorts the
 * records by start date (bsed) and looks up each person's new salary file. It loads the existing
 * recurring data for those files and items. For each record it either skips it or collects a
 * salary-file change log, hpdi payloads, adjusted end-date rows and end-date change records.
 * Everything collected is written in one pass at the end, and the hpdi service is called last.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataPayRollGrpTransValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 周期业务数据直接转薪酬组
 * 1 收集本次操作的人员id，获取人员在目标薪酬组下对应的薪资档案信息
 * 2 按生效日期排序，查询相关的周期业务数据
 * 3 遍历生成薪资档案修改记录，计算需要更新结束日期的业务数据并生成结束日期修改记录
 * 4 保存业务数据、结束日期修改记录和修改日志，并将变更下发至hpdi
 */
public class RecurBizDataPayRollGrpDirectTransOp extends SWCDataBaseOp {
    private static final Log log = LogFactory.getLog(RecurBizDataPayRollGrpDirectTransOp.class);

    /**
     * Lists the fields that dealBizDatas and the log and hpdi builders read from each entity; any
     * field newly read in those methods should be added here as well.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("salaryfile.id");
        e.getFieldKeys().add("salaryfile.number");
        e.getFieldKeys().add("salaryfile.person.id");
        e.getFieldKeys().add("salaryfile.org.id");
        e.getFieldKeys().add("salaryfile.payrollregion.id");
        e.getFieldKeys().add("salaryfile.payrollgroup.id");
        e.getFieldKeys().add("identifynumber");
        e.getFieldKeys().add("datasources");
        e.getFieldKeys().add("bizdataaccesstpl.id");
        e.getFieldKeys().add("bizitem");
        e.getFieldKeys().add("bizitem.id");
        e.getFieldKeys().add("bizitem.name");
        e.getFieldKeys().add("bizitem.ctrlstrategy");
        e.getFieldKeys().add("bsed");
        e.getFieldKeys().add("bsled");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // BizDataPayRollGrpTransValidator is registered here, so its checks run before
        // beginOperationTransaction receives the entities.
        e.addValidator(new BizDataPayRollGrpTransValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The salary-file switch, end-date adjustments, records and logs are all written inside
        // this operation transaction.
        dealBizDatas(e.getDataEntities());
    }


    /**
     * 真正转换薪酬组操作
     */
    private void dealBizDatas(DynamicObject[] dataEntities) {
        //1 收集本次操作的人员id，获取人员在目标薪酬组下对应的薪资档案信息
        Set<Long> personIdSet = new HashSet<>(dataEntities.length);
        // This mutable list is a copy of the entity array so it can be sorted without reordering
        // the array itself; the person id set drives the single lookup of target salary files.
        List<DynamicObject> bizDataList = new ArrayList<>(dataEntities.length);
        for (DynamicObject bizDataObj : dataEntities) {
            bizDataList.add(bizDataObj);
            personIdSet.add(bizDataObj.getLong("salaryfile.person.id"));
        }
        // Long.parseLong throws NumberFormatException when the variable is absent (null) or not
        // numeric, so the operation requires a numeric target payroll group id.
        Map<String, String> variables = getOption().getVariables();
        String payRollGrpIdStr = variables.get("payRollGroupId");
        Long payRollGroupId = Long.parseLong(payRollGrpIdStr);
        BizDataHelper bizDataHelper = new BizDataHelper();
        // The result is keyed by the person id as a String. Each value holds at least
        // "salaryFileId" and "salaryFileNumber", so every lookup below converts the person id with
        // String.valueOf or getString.
        Map<String, Map<String, Object>> salaryFileMap = bizDataHelper
                .getSalaryFileIdByPayRollGrpId(personIdSet, payRollGroupId);
        // 按生效日期升序排序
        Collections.sort(bizDataList, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Date bsed1 = o1.getDate("bsed");
                Date bsed2 = o2.getDate("bsed");
                if (bsed1.before(bsed2)) {
                    return -1;
                } else if (bsed1.after(bsed2)) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // 所有的新薪资档案id和业务项目id
        Set<Long> salaryFileIdSet = new HashSet<>(bizDataList.size());
        // Item ids are gathered from every record, including those later skipped. Salary file ids
        // come only from persons who have a file in the target group.
        Set<Long> bizItemIdSet = new HashSet<>(bizDataList.size());
        for (DynamicObject bizDataObj : bizDataList) {
            bizItemIdSet.add(bizDataObj.getLong("bizitem.id"));
            Long personId = bizDataObj.getLong("salaryfile.person.id");
            if (personId == null || personId == 0) {
                continue;
            }
            Map<String, Object> salaryFileInfo = salaryFileMap.get(String.valueOf(personId));
            if (salaryFileInfo == null) {
                continue;
            }
            salaryFileIdSet.add((Long) salaryFileInfo.get("salaryFileId"));
        }
        //2 查询新薪资档案下对应业务项目的周期业务数据
        Table<Long, Long, List<DynamicObject>> recurBizData = bizDataHelper.getRecurBizData(salaryFileIdSet, bizItemIdSet);
        List<DynamicObject> allUpdateBsledList = new ArrayList<>(10);
        List<DynamicObject> needSaveBsledRecordList = new ArrayList<>(10);
        SWCDataServiceHelper bsledRecordHelper = new SWCDataServiceHelper("hsas_bizdatabsledrecord");
        // Remembers each existing record's end date before any adjustment, keyed as identifynumber
        // + '#' + bizitem id (code "BD001" with item 42 gives "BD001#42"). bsledChangeLog and
        // dealBsledRecordDatas read it to report the old value.
        Map<String, Date> bizDataBsledDateMap = new HashMap<String, Date>(16);
        // 修改保存记录日志
        List<BizDataModifyRecEntity> needSaveLogList = new ArrayList<>(dataEntities.length);
        // 准备调用hpdi更新的数据
        List<Map<String, Object>> updateBizDataList = new ArrayList<>(dataEntities.length);

        // Records run in ascending bsed order. Persons with no id, no target file or no
        // salaryFileId are skipped without logs or payloads.
        for (DynamicObject bizDataObj : bizDataList) {
            //3 遍历生成修改记录
            Long bizItemId = bizDataObj.getLong("bizitem.id");
            Long personId = bizDataObj.getLong("salaryfile.person.id");
            if (personId == null || personId == 0) {
                continue;
            }
            Map<String, Object> salaryFileInfo = salaryFileMap.get(String.valueOf(personId));
            if (salaryFileInfo == null) {
                continue;
            }
            Long salaryFileId = (Long) salaryFileInfo.get("salaryFileId");
            if (salaryFileId == null) {
                continue;
            }
            // The result is null when the new file has no recurring data for this item, and then
            // the end-date checks are bypassed.
            List<DynamicObject> dynamicObjects = recurBizData.get(salaryFileId, bizItemId);
            Date bsed = bizDataObj.getDate("bsed");
            Date bsled = bizDataObj.getDate("bsled");
            String identifyNum = bizDataObj.getString("identifynumber");
            if (dynamicObjects != null && dynamicObjects.size() > 0) {
                for (DynamicObject dataObj : dynamicObjects) {
                    String oldBizDataCode = dataObj.getString("identifynumber");
                    Long oldBizItemId = dataObj.getLong("bizitem.id");
                    Date oldBsled = dataObj.getDate("bsled");
                    // Existing rows with no end date are not put in the map, so their later
                    // records carry no before value.
                    if (oldBsled != null) {
                        bizDataBsledDateMap.put(oldBizDataCode + '#' + oldBizItemId, oldBsled);
                    }
                }
                // The helper returns the identify numbers of existing data whose end date cannot
                // be fitted around this record's bsed..bsled range. Any entry makes the whole
                // record skip: no log, no hpdi payload and no salary-file change.
                List<String> errorIdentifyNumList = bizDataHelper.getUpdateBsledErrorList(bsed, bsled, dynamicObjects, identifyNum);
                if (errorIdentifyNumList.size() > 0) {
                    // 存在无法更新结束日期的业务数据，跳过本条
                    continue;
                }
            }
            // 保存日志
            salaryFileChangeLog(needSaveLogList, bizDataObj, salaryFileMap);
            salaryFileChangeSendHpdi(updateBizDataList, bizDataObj, salaryFileMap);
            // 计算需要更新结束日期的业务数据
            List<DynamicObject> needUpdateBsledList = bizDataHelper.dealNeedUpdateBsledData(recurBizData, salaryFileId, bizItemId, bsed, bsled);
            if (needUpdateBsledList != null && needUpdateBsledList.size() > 0) {
                allUpdateBsledList.addAll(needUpdateBsledList);
                // 生成结束日期修改记录
                List<DynamicObject> bsledUpdateList = dealBsledRecordDatas(identifyNum, needUpdateBsledList, bsledRecordHelper, bizDataBsledDateMap);
                needSaveBsledRecordList.addAll(bsledUpdateList);
                // 保存日志
                bsledChangeLog(needSaveLogList, needUpdateBsledList, identifyNum, bizDataBsledDateMap);
                // 记录发送给hpdi的数据
                bsledChangeSendHpdi(updateBizDataList, needUpdateBsledList, identifyNum);
            }
            // Switches the record to the new salary file by id. Skipped records never reach this
            // line and keep their old salaryfile.
            bizDataObj.set("salaryfile", salaryFileId);
        }
        //4 保存业务数据、结束日期修改记录和修改日志，并将变更下发至hpdi
        SWCDataServiceHelper recurBizDataHelper = new SWCDataServiceHelper("hsas_recurbizdata");
        // Copies every sorted record, skipped ones included, into the array written by the update
        // below.
        DynamicObject[] updateSalaryFiles = new DynamicObject[bizDataList.size()];
        for (int index = 0; index < bizDataList.size(); index++) {
            updateSalaryFiles[index] = bizDataList.get(index);
        }
        // Writes the salary-file switch. The adjusted end dates of existing rows are written
        // separately next.
        recurBizDataHelper.update(updateSalaryFiles);
        if (allUpdateBsledList.size() > 0) {
            DynamicObject[] updateBsleds = new DynamicObject[allUpdateBsledList.size()];
            for (int index = 0; index < allUpdateBsledList.size(); index++) {
                updateBsleds[index] = allUpdateBsledList.get(index);
            }
            // The rows in allUpdateBsledList are the existing records returned by
            // dealNeedUpdateBsledData, so this update persists their new bsled.
            recurBizDataHelper.update(updateBsleds);
        }
        if (needSaveBsledRecordList.size() > 0) {
            DynamicObject[] bsledSaveDatas = new DynamicObject[needSaveBsledRecordList.size()];
            for (int index = 0; index < needSaveBsledRecordList.size(); index++) {
                bsledSaveDatas[index] = needSaveBsledRecordList.get(index);
            }
            // The end-date change records are new rows from generateEmptyDynamicObject, so they
            // are saved rather than updated.
            bsledRecordHelper.save(bsledSaveDatas);
        }
        if (needSaveLogList.size() > 0) {
            // 保存修改日志
            BizDataModifyRecHelper.saveBizDataModifyRec(needSaveLogList);
        }
        if (updateBizDataList.size() > 0) {
            // 下发更新hpdi
            Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hpdi",
                    "IHPDIBizDataService", "updateBizData",
                    new Object[]{updateBizDataList});
            log.info("RecurbizDataPayRollGrpDirectTransOp needPushHpdiDataList result is:{}", result);
        }

    }

    // 结束日期的修改操作，组装下发hpdi的参数
    private void bsledChangeSendHpdi(List<Map<String, Object>> updateBizDataList, List<DynamicObject> needUpdateBsledList, String identifyNum) {
        // Builds one payload per adjusted row, tagged as a manual update and carrying the new
        // bsled. "operatebizdatacode" links it to the record whose move caused the change.
        for (DynamicObject needUpdateObj : needUpdateBsledList) {
            Map<String, Object> needPushHpdiDataMap = new HashMap<>(16);
            String bizDataCode = needUpdateObj.getString("identifynumber");
            needPushHpdiDataMap.put("bizdatacode", bizDataCode);
            needPushHpdiDataMap.put("operatebizdatacode", identifyNum);
            Long oldBizItemId = needUpdateObj.getLong("bizitem.id");
            needPushHpdiDataMap.put("bizitem", oldBizItemId);
            Long updateSalaryFileId = needUpdateObj.getLong("salaryfile.id");
            needPushHpdiDataMap.put("salaryfile", updateSalaryFileId);
            needPushHpdiDataMap.put("modeltype", "1");
            needPushHpdiDataMap.put("operate", BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode());
            needPushHpdiDataMap.put("bsled", needUpdateObj.getDate("bsled"));
            needPushHpdiDataMap.put("modifier", RequestContext.get().getCurrUserId());
            updateBizDataList.add(needPushHpdiDataMap);
        }
    }

    // 薪资档案修改操作，组装下发hpdi的参数
    private void salaryFileChangeSendHpdi(List<Map<String, Object>> updateBizDataList, DynamicObject bizDataObj, Map<String, Map<String, Object>> salaryFileMap) {
        // getString yields the same String key format as String.valueOf in dealBizDatas. Without a
        // target file entry no payload is added.
        String personId = bizDataObj.getString("salaryfile.person.id");
        Map<String, Object> salaryFileInfo = salaryFileMap.get(personId);
        if (salaryFileInfo == null || salaryFileInfo.size() == 0) {
            return;
        }
        Long newSalaryFileId = (Long) salaryFileInfo.get("salaryFileId");
        Map<String, Object> updateBizDataMap = new HashMap<>(16);
        updateBizDataMap.put("bizdatacode", bizDataObj.getString("identifynumber"));
        updateBizDataMap.put("bizitem", bizDataObj.getLong("bizitem.id"));
        // The payload carries the new salary file id and the transfer operate code. The business
        // data code and item identify the record in hpdi.
        updateBizDataMap.put("salaryfile", newSalaryFileId);
        updateBizDataMap.put("modeltype", "1");
        updateBizDataMap.put("operate", BizDataOperateEnum.OPERATE_TRANS_SALARYFILE.getCode());
        updateBizDataMap.put("modifier", RequestContext.get().getCurrUserId());
        updateBizDataList.add(updateBizDataMap);
    }

    /**
     * 生成结束日期修改日志
     *
     * @param needSaveLogList   保存日志记录
     * @param needUpdateBsledList   本次有修改结束日期
     * @param identifyNum   本次转换操作数据编码
     * @param bizDataBsledDateMap   修改数据原始的结束日期
     */
    private void bsledChangeLog(List<BizDataModifyRecEntity> needSaveLogList, List<DynamicObject> needUpdateBsledList, String identifyNum, Map<String, Date> bizDataBsledDateMap) {
        // Adds one log entry per adjusted row. The before value comes from bizDataBsledDateMap and
        // the after value is the row's current bsled, both formatted as yyyy-MM-dd. Each value is
        // left unset when its date is null.
        for (DynamicObject needUpdateObj : needUpdateBsledList) {
            BizDataModifyRecEntity dataModifyRec = new BizDataModifyRecEntity();
            dataModifyRec.setSalaryFileId(needUpdateObj.getLong("salaryfile.id"));
            String bizDataCode = needUpdateObj.getString("identifynumber");
            dataModifyRec.setBizDataNum(bizDataCode);
            dataModifyRec.setOpBizDataNum(identifyNum);
            Long bizItemId = needUpdateObj.getLong("bizitem.id");
            dataModifyRec.setBizItemId(bizItemId);
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.BSLED.getCode());
            Date beforeBsled = bizDataBsledDateMap.get(bizDataCode + '#' + bizItemId);
            if (beforeBsled != null) {
                String beforeUpdateBsed = SWCDateTimeUtils.format(beforeBsled, "yyyy-MM-dd");
                dataModifyRec.setBeforeUpdate(beforeUpdateBsed);
            }
            Date afterUpdateBsed = needUpdateObj.getDate("bsled");
            if (afterUpdateBsed != null) {
                String afterUpdateBsedStr = SWCDateTimeUtils.format(afterUpdateBsed, "yyyy-MM-dd");
                dataModifyRec.setAfterUpdate(afterUpdateBsedStr);
            }
            dataModifyRec.setDataSources(needUpdateObj.getString("datasources"));
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode());
            // The data id and "1" model type tie the log entry to this recurring row, matching the
            // values used in salaryFileChangeLog.
            dataModifyRec.setDataId(needUpdateObj.getLong("id"));
            dataModifyRec.setModelType("1");
            needSaveLogList.add(dataModifyRec);
        }
    }

    // 生成薪资档案修改日志
    private void salaryFileChangeLog(List<BizDataModifyRecEntity> needSaveLogList, DynamicObject bizDataObj, Map<String, Map<String, Object>> salaryFileMap) {
        // Logs the salary file change as before and after salary file numbers. The old number is
        // read from the record, so this must run before salaryfile is reassigned.
        String personId = bizDataObj.getString("salaryfile.person.id");
        Map<String, Object> salaryFileInfo = salaryFileMap.get(personId);
        if (salaryFileInfo == null || salaryFileInfo.size() == 0) {
            return;
        }
        Long newSalaryFileId = (Long) salaryFileInfo.get("salaryFileId");
        BizDataModifyRecEntity dataModifyRec = new BizDataModifyRecEntity();
        dataModifyRec.setDataId(bizDataObj.getLong("id"));
        dataModifyRec.setSalaryFileId(newSalaryFileId);
        dataModifyRec.setBizItemId(bizDataObj.getLong("bizitem.id"));
        dataModifyRec.setBizDataNum(bizDataObj.getString("identifynumber"));
        dataModifyRec.setDataSources(bizDataObj.getString("datasources"));
        dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.SALARYFILE.getCode());
        dataModifyRec.setBeforeUpdate(bizDataObj.getString("salaryfile.number"));
        dataModifyRec.setAfterUpdate((String) salaryFileInfo.get("salaryFileNumber"));
        dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_TRANS_SALARYFILE.getCode());
        dataModifyRec.setModelType("1");
        // The business item group id is taken from the record's access template id.
        dataModifyRec.setBizItemGroupId(bizDataObj.getLong("bizdataaccesstpl.id"));
        needSaveLogList.add(dataModifyRec);
    }


    /**
     * Builds unsaved end-date change rows, one per adjusted record, holding before and after end
     * dates and the operating record's code. The caller saves them in one batch. beforebsled stays
     * unset when the map has no entry for that row.
     */
    private List<DynamicObject> dealBsledRecordDatas(String identifyNum, List<DynamicObject> needUpdateBsledList, SWCDataServiceHelper bsledRecordHelper, Map<String, Date> bizDataBsledDateMap) {
        List<DynamicObject> retList = new ArrayList<>(10);
        for (DynamicObject updateObj : needUpdateBsledList) {
            DynamicObject bsledRecordObj = bsledRecordHelper.generateEmptyDynamicObject();
            bsledRecordObj.set("salaryfile", updateObj.getLong("salaryfile.id"));
            Long oldBizItemId = updateObj.getLong("bizitem.id");
            bsledRecordObj.set("bizitem", oldBizItemId);
            String bizDataCode = updateObj.getString("identifynumber");
            bsledRecordObj.set("bizdatacode", bizDataCode);
            bsledRecordObj.set("opbizdatacode", identifyNum);
            Date beforeBsled = bizDataBsledDateMap.get(bizDataCode + '#' + oldBizItemId);
            if (beforeBsled != null) {
                bsledRecordObj.set("beforebsled", beforeBsled);
            }
            bsledRecordObj.set("afterbsled", updateObj.getDate("bsled"));
            bsledRecordObj.set("optype", BizDataOperateEnum.OPERATE_MANUAL_UPDATE.getCode());
            bsledRecordObj.set("modifier", RequestContext.get().getCurrUserId());
            // Each row gets its own current timestamp, so rows built in one call can differ
            // slightly in modifytime.
            bsledRecordObj.set("modifytime", new Date());
            retList.add(bsledRecordObj);
        }
        return retList;
    }

}
