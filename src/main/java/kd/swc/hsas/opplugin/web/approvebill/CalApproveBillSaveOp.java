/*
 * Runs when an approval bill is saved from its form, detected by the option variable "source"
 * being "FormBill". It reads lists that the form page stored in an app cache keyed by the page id.
 * On the "save" key it sets every person currently in the bill to waiting-for-approval and gives
 * removed persons a status from the helper maps. It then saves adjusted item-account data taken
 * from the live form view's page cache and updates pay details in one of two ways, depending on
 * the bill's template.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.common.dto.ApproveBillAccountDTO;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveBillPermValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 薪酬核算审批表-保存操作
 */
public class CalApproveBillSaveOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(CalApproveBillSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CalApproveBillPermValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        OperateOption option = getOption();
        // These variables come from the caller's operate option; "source" and "pageid" are the
        // only ones read here.
        Map<String, String> variables = option.getVariables();

        String source = variables.get("source");
        // Saves from any other source return before any status or pay-detail change.
        if (!"FormBill".equals(source)) {
            return;
        }
        String pageId = variables.get("pageid");
        ISWCAppCache appCache = SWCAppCache.get(pageId);
        // The cache entry is read as a list of Long person ids, unlike "deleteCalTableIds", which
        // holds strings.
        List<Long> allCalPersonIdList = appCache.get("entryCalTableIds", List.class);

        DynamicObject[] dataEntities = args.getDataEntities();
        List<Long> calTaskIdSet = new ArrayList<>(16);
        // This ends up as the id of the last data entity: with one bill it is that bill's id, and
        // with no entities it stays 0.
        Long approveBillId = 0L;
        for (DynamicObject dataEntity : dataEntities) {
            calTaskIdSet.addAll(HSASCalApproveBillHelper.getCalTask(dataEntity));
            approveBillId = dataEntity.getLong("id");
        }
        String operationKey = args.getOperationKey();
        if ("save".equals(operationKey)) {
            // 调整后设置所有计算人员的状态为待审核
            updateCalPersonStateToWait(allCalPersonIdList);
            // 恢复被移除的计算人员的状态
            updateCalPersonStateToAudit(appCache,calTaskIdSet);

            // 保存薪酬核算结果调整分摊数据
            // 从页面缓存获取调整数据
            ApproveBillAccountDTO cacheApproveBillAccountDTO = getApproveBillAccountDTO(pageId);
            // The DTO can be null when the view is no longer found; getApproveBillAccountDTO logs
            // that case.
            ApproveBillService.saveAdjustedItemAccountDy(cacheApproveBillAccountDTO);
            // Only the first entity's template is checked. If it qualifies, only persons in the
            // "updatePayDetailCalPersons" cache set are updated, with the real bill id. Otherwise,
            // every entry person is passed with bill id 0L.
            if (ApproveBillService.isPayDetail(dataEntities[0].getDynamicObject("approvebilltplv"))){
                Set<Long> updatePayDetailCalPersonIds = appCache.get("updatePayDetailCalPersons", Set.class);
                if (!CollectionUtils.isEmpty(updatePayDetailCalPersonIds)) {
                    List<Long> calPersonIdList = new ArrayList<>(updatePayDetailCalPersonIds);
                    ApproveBillService.updatePayDetail(approveBillId,calPersonIdList);
                }
            } else {
                ApproveBillService.updatePayDetail(0L, allCalPersonIdList);
            }
        }
    }

    /**
     * Reads the removed person ids, which are stored as strings and parsed to Long; a missing or
     * empty list returns without any status or pay-detail change.
     */
    protected void updateCalPersonStateToAudit(ISWCAppCache appCache, List<Long> calTaskIdSet) {
        List<String> deleteCalPersonStrIds = appCache.get("deleteCalTableIds", List.class);
        List<Long> deleteCalPersonIds = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(deleteCalPersonStrIds)) {
            return;
        }

        deleteCalPersonStrIds.forEach(id -> deleteCalPersonIds.add(Long.parseLong(id)));

        HSASCalApproveBillHelper approveBillHelper = new HSASCalApproveBillHelper();
        Map<Long, Integer> unAuditCalPersonMap = new HashMap<>(16);
        // The same rule as in the delete operation: membership in calPersonMap without an entry in
        // unAuditCalPersonMap means not passed.
        Map<Long, Integer> calPersonMap = approveBillHelper.getNotPassCalPersonIds(calTaskIdSet, unAuditCalPersonMap);
        saveCalPersonStatus(deleteCalPersonIds, unAuditCalPersonMap, calPersonMap);
        // Pay details of removed persons are updated with bill id 0L, the same call used for the
        // non-template branch.
        ApproveBillService.updatePayDetail(0L, deleteCalPersonIds);
    }

    /**
     * For example, with calPersonMap {9=1} and an empty unAuditCalPersonMap, person 9 becomes
     * APPROVALED_NOT_PASS and person 4 becomes AUDIT.
     */
    protected void saveCalPersonStatus(List<Long> deleteCalPersonIds, Map<Long, Integer> unAuditCalPersonMap, Map<Long, Integer> calPersonMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", deleteCalPersonIds);
        DynamicObject[] queryResults = helper.query("calstatus", new QFilter[]{filter});
        for (DynamicObject cal : queryResults) {
            long id = cal.getLong("id");
            if (calPersonMap.containsKey(id) && !unAuditCalPersonMap.containsKey(id)) {
                cal.set("calstatus", CalStateEnum.APPROVALED_NOT_PASS.getCode());
            } else {
                cal.set("calstatus", CalStateEnum.AUDIT.getCode());
            }
        }
        helper.save(queryResults);
    }

    protected void updateCalPersonStateToWait(List<Long> allCalPersonIdList) {
        // A null or empty list skips the query, so no persons are changed.
        if (CollectionUtils.isEmpty(allCalPersonIdList)) {
            return;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", allCalPersonIdList);
        DynamicObject[] queryResults = helper.query("calstatus", new QFilter[]{filter});
        for (DynamicObject dynamicObject : queryResults) {
            dynamicObject.set("calstatus", CalStateEnum.WAIT_APPROVALED.getCode());
        }
        helper.save(queryResults);
    }

    private ApproveBillAccountDTO getApproveBillAccountDTO(String pageId) {
        ApproveBillAccountDTO cacheApproveBillAccountDTO = null;
        final SessionManager sm = SessionManager.getCurrent();
        // The current session is marked as a request thread before the form view is looked up by
        // page id.
        sm.setRequestThread(true);
        IFormView view = sm.getView(pageId);
        // If no view is found for the page id, the DTO stays null and is logged at error level
        // rather than throwing.
        if (null != view) {
            SWCPageCache pageCache = new SWCPageCache(view);
            cacheApproveBillAccountDTO = pageCache.get("LatestItemInfo", ApproveBillAccountDTO.class);
        }
        if (cacheApproveBillAccountDTO == null) {
            String viewEmptyOrNot = (view == null) ? "empty" : "not empty";
            log.error("CalApproveBillSaveOp.getApproveBillAccountDTO: cacheApproveBillAccountDTO is null, and view is {}.", viewEmptyOrNot);
        }
        return cacheApproveBillAccountDTO;
    }

}
