/*
 * Abandons selected business data records. It first writes one audit record per selected row,
 * moving the audit status from its current value to obsolete. Then, only for operation key
 * "donothing_abandon", it marks rows whose id appears in a list taken from the app cache with
 * status "F", saves them and applies the same status to linked nonrecurring rows by SQL. Rows with
 * data source "3" are also sent to the hpdi service. The id list must already be in the app cache
 * under "abandonIdList" when the transaction begins, and it is removed on every run.
 */
package kd.swc.hsas.opplugin.web.bizdatatpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.bizdata.service.BizDataModifyRecHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataRecordAuditStateEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.enums.BizDataUpdateFieldEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 业务数据记录弃用操作
 */
public class BizDataRecordAbandonOp extends SWCDataBaseOp {

    private static final Log log = LogFactory.getLog(BizDataRecordAbandonOp.class);

    /**
     * Name of the app cache region that holds "abandonIdList".
     */
    private static final String HSAS_BIZDATARECORD_CACHE_KEY = "hsas_bizdatarecord_cache_key";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        event.getFieldKeys().add("auditstatus");
        event.getFieldKeys().add("datasources");
        event.getFieldKeys().add("usagecount");
        event.getFieldKeys().add("identifynumber");
        event.getFieldKeys().add("opreason");
        event.getFieldKeys().add("modifier");
        event.getFieldKeys().add("modifytime");
        event.getFieldKeys().add("salaryfile.id");
        event.getFieldKeys().add("bizdataaccesstpl.id");
        event.getFieldKeys().add("bsed");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The audit records are written before doBizDataAbandon sets status "F", so each one
        // captures the row's previous status. They cover every selected row, even rows later
        // skipped because their id is not in abandonIdList.
        saveBizDataModifyRecord(e.getDataEntities());
        doBizDataAbandon(e);
    }

    private void saveBizDataModifyRecord(DynamicObject[] dataEntities) {
        // Falls back to a single space when no reason was passed.
        String description = getOption().getVariableValue("opreason", " ");
        List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<>(10);
        BizDataModifyRecEntity dataModifyRec = null;
        for (DynamicObject data : dataEntities) {
            dataModifyRec = new BizDataModifyRecEntity();
            dataModifyRec.setSalaryFileId(data.getLong("salaryfile.id"));
            dataModifyRec.setBizDataNum(data.getString("identifynumber"));
            dataModifyRec.setBizItemGroupId(data.getLong("bizdataaccesstpl.id"));
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.AUDITSTATUS.getCode());
            dataModifyRec.setBeforeUpdate(BizDataRecordAuditStateEnum.getDesc(data.getString("auditstatus")));
            dataModifyRec.setAfterUpdate(BizDataRecordAuditStateEnum.OBSOLETE.getDesc());
            dataModifyRec.setDescription(description);
            dataModifyRec.setDataSources(data.getString("datasources"));
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_MANUAL_ABANDON.getCode());
            dataModifyRec.setDataId(data.getLong("id"));
            dataModifyRec.setModelType("2");
            dataModifyRecs.add(dataModifyRec);
        }
        BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
    }

    private void doBizDataAbandon(BeginOperationTransactionArgs e) {
        // 调用hpdi
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        String opReason = getOption().getVariableValue("opreason");

        // abandonIdList里是弃用状态的id
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATARECORD_CACHE_KEY);
        // Reading and removing makes the list single-use: a later call finds nothing under this
        // key until it is stored again.
        List<Long> abandonIdList = appCache.get("abandonIdList", List.class);

        // 用完清除
        appCache.remove("abandonIdList");

        long userId = RequestContext.get().getCurrUserId();
        Date currentDate = new Date();

        // For any other operation key, the only effects are the audit records and the cache
        // removal.
        if (SWCStringUtils.equals("donothing_abandon", operationKey)) {

            // 同步到hpdi_bizdata的map
            List<Map<String, Object>> abandonBizDataList = new ArrayList<>(dataEntities.length);

            for (DynamicObject data : dataEntities) {
                // Rows outside the list are skipped here but still saved unchanged by the update
                // below.
                if (!abandonIdList.contains(data.getLong("id"))) {
                    continue;
                }

                // The same "F" code is written to the nonrecurring rows by the SQL update, so both
                // tables agree.
                data.set("auditstatus", "F");
                data.set("opreason", opReason);
                data.set("modifier", userId);
                data.set("modifytime", currentDate);

                String dataSources = data.getString("datasources");
                // Only rows with data source "3" are synced to hpdi; other rows change only
                // locally.
                if (SWCStringUtils.equals(dataSources, "3")) {
                    Map<String, Object> abandonBizDataMap = new HashMap<>(16);
                    abandonBizDataMap.put("bizdatacode", data.getString("identifynumber"));
                    abandonBizDataMap.put("salaryfile", data.getLong("salaryfile.id"));
                    abandonBizDataMap.put("modeltype", "2");
                    abandonBizDataMap.put("operate", BizDataOperateEnum.OPERATE_MANUAL_ABANDON.getCode());
                    abandonBizDataMap.put("status", BizDataStatusEnum.HSAS_DISABLED.getCode());
                    abandonBizDataMap.put("description", opReason);
                    abandonBizDataMap.put("modifier", userId);
                    abandonBizDataList.add(abandonBizDataMap);
                }
            }
            SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
            bizDataHelper.update(dataEntities);
            // 修改非周期业务项数据
            abandonNonRecurStatusByKSql(abandonIdList, opReason, userId, currentDate);

            if (abandonBizDataList.size() > 0) {
                Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hpdi", "IHPDIBizDataService", "updateBizData", new Object[]{abandonBizDataList});
                log.info("BizDataRecordAbandonOp result is:{}", result);
            }
        }
    }

    /**
     * 使用原生SQL更新弃用状态
     */
    private void abandonNonRecurStatusByKSql(List<Long> bizDataRecordIdList, String opReason, long userId, Date currentDate) {
        // 没有需要更新的记录时，不拼接空的in条件
        if (bizDataRecordIdList == null || bizDataRecordIdList.isEmpty()) {
            return;
        }
        StringBuilder updateSqlSb = new StringBuilder();
        String updateSql = "update t_hsas_nonrecurbizdata set fopreason = ?, fmodifierid = ?, fmodifytime = ?, fauditstatus = ? where fbizdatarecordid in (";
        updateSqlSb.append(updateSql);
        int size = bizDataRecordIdList.size();
        // A comma goes between ids and the closing parenthesis goes after the last id, so a
        // one-element list gives "in (7)".
        for (int index = 0; index < size; index++) {
            updateSqlSb.append(bizDataRecordIdList.get(index));
            if (index != size - 1) {
                updateSqlSb.append(',');
            } else {
                updateSqlSb.append(')');
            }
        }
        // The array order matches the placeholders: reason, modifier id, modify time and status
        // "F".
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, updateSqlSb.toString(), new Object[]{opReason, userId, currentDate, "F"});
    }
}
