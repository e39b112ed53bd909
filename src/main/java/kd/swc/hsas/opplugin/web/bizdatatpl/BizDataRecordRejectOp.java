/*
 * Rejects imported business-data records for the donothing_reject operation, inside the operation
 * transaction. The ids picked for rejection are read once from an app cache keyed by the page id.
 * Only entities whose id is in that list are marked rejected, yet every loaded entity is written
 * back. Rejected ids are then pushed in batches to the linked hsas_nonrecurbizdata rows, and
 * entities with data source "3" are sent to the hpdi updateBizData service. Last, a change-log
 * entry is saved for each entity whose audit status is now "R".
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.ArrayList;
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
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsas.opplugin.validator.bizdatatpl.BizDataRecordValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataRecordAuditStateEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 条件导入的数据 驳回
 * 1、更新导入记录中的审核状态、操作原因、更新人、更新时间字段；
 * 2、针对数据源为人事调用参数服务更新人事数据；
 */
public class BizDataRecordRejectOp extends SWCDataBaseOp {

    public final Log log = LogFactory.getLog(BizDataRecordRejectOp.class);
    /**
     * Cache region that holds the per-page list of ids to reject, stored under "rejectIdList_"
     * plus the page id.
     */
    private static final String HSAS_BIZDATARECORD_CACHE_KEY = "hsas_bizdatarecord_cache_key";
    /**
     * Largest number of distinct ids put into one "in" filter on hsas_nonrecurbizdata; a batch is
     * flushed as soon as the id set reaches this size.
     */
    private static final int batchQuerySize = 500;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        // Lists the fields this class reads or sets later, including salaryfile.id and
        // bizdataaccesstpl.id, which only the change log uses, so they are present on the entities
        // given to the transaction.
        event.getFieldKeys().add("auditstatus");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("usagecount");
        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("opreason");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");
        event.getFieldKeys().add("salaryfile.id");
        event.getFieldKeys().add("bizdataaccesstpl.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        event.addValidator(new BizDataRecordValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        doBizDataRejectOp(e);
        // The change log is written after the reject update, in the same transaction. There is one
        // log entry for every entity that the update rejected.
        saveBizDataModifyRecord(e.getDataEntities());
    }

    /**
     * Builds one BizDataModifyRecEntity for each entity whose audit status is currently "R",
     * recording the change from the audit description to the reject description, and saves them
     * all in one call. The reason falls back to a single space when the opreason variable is
     * absent.
     */
    private void saveBizDataModifyRecord(DynamicObject[] dataEntities) {
        // 1、保存数据变更记录日志
        String description = getOption().getVariableValue("opreason", " ");
        List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<>(10);
        BizDataModifyRecEntity dataModifyRec = null;
        for (DynamicObject data : dataEntities) {
            // Filters on the status that doBizDataRejectOp sets in memory, so that method must run
            // first.
            if (!SWCStringUtils.equals("R", data.getString("auditstatus"))) {
                continue;
            }
            dataModifyRec = new BizDataModifyRecEntity();
            dataModifyRec.setSalaryFileId(data.getLong("salaryfile.id"));
            dataModifyRec.setBizDataNum(data.getString("identifynumber"));
            dataModifyRec.setBizItemGroupId(data.getLong("bizdataaccesstpl.id"));
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.AUDITSTATUS.getCode());
            dataModifyRec.setBeforeUpdate(BizDataRecordAuditStateEnum.AUDIT.getDesc());
            dataModifyRec.setAfterUpdate(BizDataRecordAuditStateEnum.REJECT.getDesc());
            dataModifyRec.setDescription(description);
            dataModifyRec.setDataSources(data.getString("datasources"));
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_REJECT.getCode());
            dataModifyRec.setDataId(data.getLong("id"));
            dataModifyRec.setModelType("2");
            dataModifyRecs.add(dataModifyRec);
        }
        BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
    }

    /**
     * Reads the reason and page id from the operation options and takes the reject id list from
     * the app cache. Only the donothing_reject key updates anything; any other key just logs the
     * elapsed time.
     */
    private void doBizDataRejectOp(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        long startTime = System.currentTimeMillis();
        String opreason = getOption().getVariableValue("opreason");
        String pageId = getOption().getVariableValue("pageId");

        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATARECORD_CACHE_KEY);
        // The list is removed right after it is read, so a cached list serves one run for that
        // page.
        List<Long> rejectIdList = appCache.get( "rejectIdList_"+pageId, List.class);
        appCache.remove("rejectIdList_" + pageId);

        // One user id and one timestamp are shared by the record, nonrecurring-data and hpdi
        // updates, so every row written by this reject carries the same values.
        long userId = RequestContext.get().getCurrUserId();
        Date currentDate = new Date();
        // 操作：兼容 驳回
        if (SWCStringUtils.equals("donothing_reject", operationKey)) {
            // 更新人事数据
            List<Map<String, Object>> updateBizDataList = new ArrayList<>(dataEntities.length);
            // 批量更新数据
            List<Long> rejectRecordIdList = new ArrayList<>(dataEntities.length);
            for (DynamicObject data : dataEntities) {

                long bizDataRecordId = data.getLong("id");
                // Entities outside the cached list are not changed in memory but are still
                // included in the update below.
                if(rejectIdList.contains(bizDataRecordId)){

                    data.set("auditstatus", "R");
                    data.set("opreason", opreason);
                    data.set("modifier", userId);
                    data.set("modifytime", currentDate);
                    rejectRecordIdList.add(bizDataRecordId);
                    String dataSources = data.getString("datasources");
                    // Only data source "3" is forwarded to the hpdi service. For example, three
                    // rejected entities with sources "3", "1" and "3" give two maps.
                    if (SWCStringUtils.equals(dataSources, "3")) {
                        Map<String, Object> updateBizDataMap = new HashMap<>(16);
                        updateBizDataMap.put("bizdatacode", data.getString("identifynumber"));
                        updateBizDataMap.put("salaryfile", data.getLong("salaryfile.id"));
                        updateBizDataMap.put("modeltype", "2");
                        updateBizDataMap.put("operate", BizDataOperateEnum.OPERATE_REJECT.getCode());
                        updateBizDataMap.put("status", BizDataStatusEnum.SALARY_REJECT.getCode());
                        updateBizDataMap.put("description", opreason);
                        updateBizDataMap.put("modifier", userId);
                        updateBizDataList.add(updateBizDataMap);
                    }
                }
            }
            SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
            // Writes all data entities of the operation, not only the rejected ones.
            bizDataHelper.update(dataEntities);
            // Nonrecurring rows are touched only when at least one entity was rejected.
            if (rejectRecordIdList != null && rejectRecordIdList.size()>0){
                log.info("BizDataRecordRejectOp reject recordId size is:{}",rejectRecordIdList.size());
                rejectNonrecurData(rejectRecordIdList, opreason, userId,currentDate);
            }
            if (updateBizDataList.size() > 0) {
                // The remote call runs after the local writes; its result map is only logged and
                // is not checked.
                Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hpdi", "IHPDIBizDataService", "updateBizData", new Object[]{updateBizDataList});
                log.info("BizDataRecordRejectOp updateBizData result is:{}",result);
            }
        }
        log.info("BizDataRecordRejectOp reject bizdatarecord use time:{}",System.currentTimeMillis() - startTime);
    }


    /**
     * Splits the ids into sets of at most batchQuerySize and passes each set to updateNonBizData.
     * For 1,200 ids this gives batches of 500, 500 and a final 200. Duplicate ids collapse in the
     * set and do not count toward the size.
     */
    private void rejectNonrecurData(List<Long> bizDataRecordIdList, String opReason, long userId,Date currentDate){
        SWCDataServiceHelper dataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        Set<Long> bizDataRecordIdSet = new HashSet<>(batchQuerySize);
        long startTime;
        for (Long bizDataRecordId : bizDataRecordIdList){
            bizDataRecordIdSet.add(bizDataRecordId);
            if(bizDataRecordIdSet.size() == batchQuerySize){
                startTime = System.currentTimeMillis();
                updateNonBizData(bizDataRecordIdSet, dataHelper, opReason, userId,currentDate);
                log.info("BizDataRecordRejectOp updateNonBizData cycle use time:{}",System.currentTimeMillis()-startTime);
                // Clearing lets the same set hold the next batch, because updateNonBizData has
                // finished with it.
                bizDataRecordIdSet.clear();
            }
        }
        // This timing covers only the remainder batch. The logged size is that remainder, which is
        // 0 when the count is an exact multiple of 500.
        startTime = System.currentTimeMillis();
        if (bizDataRecordIdSet != null && bizDataRecordIdSet.size()>0) {
            updateNonBizData(bizDataRecordIdSet, dataHelper, opReason, userId,currentDate);
        }
        log.info("BizDataRecordRejectOp updateNonBizData use time:{}, size:{}",System.currentTimeMillis()-startTime,bizDataRecordIdSet.size());
    }

    /**
     * Marks each hsas_nonrecurbizdata row linked to the given records as rejected, with the same
     * reason, user and time as the records. A batch with no linked rows writes nothing.
     */
    private void updateNonBizData(Set<Long> bizDataRecordIdSet, SWCDataServiceHelper dataHelper, String opReason, long userId,Date currentDate){
        QFilter filter = new QFilter("bizdatarecord", "in", bizDataRecordIdSet);
        DynamicObject[] nonRecurDatas = dataHelper.query("auditstatus,opreason,modifier,modifytime", new QFilter[]{filter});
        if (nonRecurDatas == null || nonRecurDatas.length == 0) {
            return;
        }
        for (DynamicObject nonRecurObj : nonRecurDatas) {
            nonRecurObj.set("auditstatus", "R");
            nonRecurObj.set("opreason", opReason);
            nonRecurObj.set("modifier", userId);
            nonRecurObj.set("modifytime", currentDate);
        }
        dataHelper.update(nonRecurDatas);
    }

}
