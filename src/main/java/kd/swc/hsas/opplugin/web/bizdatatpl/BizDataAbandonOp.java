/*
 * Abandons salary business data records. Before the transaction body, it writes one modify-history
 * row per record, with the audit status moving from its current value to obsolete. For the
 * "donothing_abandon" key it then reads a one-shot cached list of ids allowed to be abandoned. For
 * the recurring case, it asks the person change service to abandon the linked changes of listed
 * rows that have a salary adjustment reason or an action. It marks listed rows as "F", saves the
 * records to the recurring or non-recurring entity chosen by the isRecur option, and sends listed
 * rows whose data source is "3" to the hpdi updateBizData service.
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
import kd.swc.hsas.business.personchange.PersonChangeService;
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
 * 业务数据废弃操作
 */
public class BizDataAbandonOp extends SWCDataBaseOp {

    private static final Log log = LogFactory.getLog(BizDataAbandonOp.class);
    
    /**
     * Name of the app cache region holding the "abandonIdList" entry read in doBizDataAbandon.
     */
    private static final String HSAS_BIZDATA_CACHE_KEY = "hsas_bizdata_cache_key";
    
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
        event.getFieldKeys().add("bizitem.id");
        // The isRecur operation variable picks the recurring layout; only the value "Y" adds the
        // two reference fields read later as salaryadjustrsn.id and action.id.
        String isRecur = getOption().getVariableValue("isRecur");
        // 周期性业务才有以下字段
        if (SWCStringUtils.equals(isRecur, "Y")) {
            event.getFieldKeys().add("salaryadjustrsn");
            event.getFieldKeys().add("action");
        }
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs event) {
        // 保存历史表
        saveBizDataModifyRecord(event.getDataEntities());
        doBizDataAbandon(event);
    }
    
    /**
     * 保存业务数据更新历史表
     * @param dataEntities 当前操作数据
     */
    private void saveBizDataModifyRecord(DynamicObject[] dataEntities) {
        // Falls back to a single space when no opreason variable was given, so each history row
        // gets a non-empty description.
        String description = getOption().getVariableValue("opreason", " ");
        List<BizDataModifyRecEntity> dataModifyRecs = new ArrayList<>(10);
        BizDataModifyRecEntity dataModifyRec = null;
        for (DynamicObject data : dataEntities) {
            dataModifyRec = new BizDataModifyRecEntity();
            dataModifyRec.setSalaryFileId(data.getLong("salaryfile.id"));
            dataModifyRec.setBizDataNum(data.getString("identifynumber"));
            dataModifyRec.setBizItemId(data.getLong("bizitem.id"));
            dataModifyRec.setUpdateField(BizDataUpdateFieldEnum.AUDITSTATUS.getCode());
            // The before value is the description of the current status code, and the after value
            // is always the obsolete description.
            dataModifyRec.setBeforeUpdate(BizDataRecordAuditStateEnum.getDesc(data.getString("auditstatus")));
            dataModifyRec.setAfterUpdate(BizDataRecordAuditStateEnum.OBSOLETE.getDesc());
            dataModifyRec.setDescription(description);
            dataModifyRec.setDataSources(data.getString("datasources"));
            dataModifyRec.setOperate(BizDataOperateEnum.OPERATE_MANUAL_ABANDON.getCode());
            dataModifyRec.setDataId(data.getLong("id"));
            dataModifyRec.setModelType("1");
            dataModifyRecs.add(dataModifyRec);
        }
        BizDataModifyRecHelper.saveBizDataModifyRec(dataModifyRecs);
    }
    
    private void doBizDataAbandon(BeginOperationTransactionArgs event) {
        String operationKey = event.getOperationKey();
        DynamicObject[] dataEntities = event.getDataEntities();
        // Unlike the history rows, no default is applied here, so opreason may be null on the
        // records and in the hpdi payload.
        String opReason = getOption().getVariableValue("opreason");
        String isRecur = getOption().getVariableValue("isRecur");
        // 读取之前缓存的可废弃数据id
        ISWCAppCache appCache = SWCAppCache.get(HSAS_BIZDATA_CACHE_KEY);
        // The id list must have been cached earlier under this key. It is removed right after
        // reading, so each list serves one abandon run and a repeated run finds nothing cached.
        List<Long> abandonIdList = appCache.get("abandonIdList", List.class);
        appCache.remove("abandonIdList");
        long userId = RequestContext.get().getCurrUserId();
        // Any other operation key leaves the records unchanged; only the history rows from
        // saveBizDataModifyRecord are written.
        if (SWCStringUtils.equals("donothing_abandon", operationKey)) {
            // 周期性业务【定调薪原因】或【操作】不为空，调用异动接口，废弃关联异动数据
            if (SWCStringUtils.equals(isRecur, "Y")) {
                List<Map<String, Object>> personChangeList = new ArrayList<>(10);
                for (DynamicObject data : dataEntities) {
                    long salaryadjustrsn = data.getLong("salaryadjustrsn.id");
                    long action = data.getLong("action.id");
                    // A zero id means the reference is empty. Rows with neither a salary
                    // adjustment reason nor an action, and rows not in the cached list, are left
                    // out of the person change call.
                    if ((salaryadjustrsn != 0 || action != 0) && abandonIdList.contains(data.getLong("id"))) {
                        Map<String, Object> personChangeMap = new HashMap<>(3);
                        personChangeMap.put("bizDataId", data.getLong("id"));
                        // Each entry carries the business data id and a fixed cycle value of 1,
                        // and the whole list goes in one call with type "2". The call is skipped
                        // when no row qualifies.
                        personChangeMap.put("cycle", 1);
                        personChangeList.add(personChangeMap);
                    }
                }
                if (personChangeList.size() > 0) {
                    PersonChangeService personChangeService = new PersonChangeService();
                    personChangeService.abandonPersonChange("2", personChangeList);
                }
            }
            // 废弃hpdi的单据
            List<Map<String, Object>> abandonBizDataList = new ArrayList<>(dataEntities.length);
            for (DynamicObject data : dataEntities) {
                // 服务端缓存废弃明细id，只处理明细中包含的数据，有些数据不属于可废弃的数据。
                if (abandonIdList.contains(data.getLong("id"))) {
                    // Status "F", the reason, the current user and the current time are set only
                    // on rows in the cached list. Other rows keep their values but are still
                    // passed to the update below.
                    data.set("auditstatus", "F");
                    data.set("opreason", opReason);
                    data.set("modifier", userId);
                    data.set("modifytime", new Date());
                    String dataSources = data.getString("datasources");
                    // 来源为3的业务数据，废弃时需同步废弃hpdi中的数据
                    if (SWCStringUtils.equals(dataSources, "3")) {
                        // Payload for the hpdi service: identify number, business item, salary
                        // file, model type "1", the manual-abandon operate code, the disabled
                        // status code, the reason and the modifier.
                        Map<String, Object> abandonBizDataMap = new HashMap<>(16);
                        abandonBizDataMap.put("bizdatacode", data.getString("identifynumber"));
                        abandonBizDataMap.put("bizitem", data.getLong("bizitem.id"));
                        abandonBizDataMap.put("salaryfile", data.getLong("salaryfile.id"));
                        abandonBizDataMap.put("modeltype", "1");
                        abandonBizDataMap.put("operate", BizDataOperateEnum.OPERATE_MANUAL_ABANDON.getCode());
                        abandonBizDataMap.put("status", BizDataStatusEnum.HSAS_DISABLED.getCode());
                        abandonBizDataMap.put("description", opReason);
                        abandonBizDataMap.put("modifier", userId);
                        abandonBizDataList.add(abandonBizDataMap);
                    }
                }
            }
            // Non-recurring data is the default target entity; isRecur "Y" switches the update to
            // hsas_recurbizdata.
            SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hsas_nonrecurbizdata");
            if (SWCStringUtils.equals(isRecur, "Y")) {
                bizDataHelper.setEntityName("hsas_recurbizdata");
            }
            bizDataHelper.update(dataEntities);
            // 废弃完成后将废弃单据下发给HPDI
            if (abandonBizDataList.size() > 0) {
                // The hpdi call happens only when at least one listed row has data source "3". Its
                // result is only logged and does not change the records or stop the operation.
                Map<String, Object> result =
                    (Map<String, Object>)SWCMServiceUtils.invokeSWCService("hpdi", "IHPDIBizDataService", "updateBizData",
                        new Object[] {abandonBizDataList});
                log.info("BizDataAbandonOp result is:{}", result);
            }
        }
    }
}
