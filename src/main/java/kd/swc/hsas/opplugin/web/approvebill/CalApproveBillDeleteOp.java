/*
 * Handles deletion of calculation approval bills. Only bills in status "A" are processed: their
 * ids and calculation task ids are collected, and the calculation persons linked to those bills
 * get a new status chosen from two maps returned by the helper. Each collected task's status is
 * then refreshed, and the item-account rows that point at those bills are deleted. The two fields
 * read during the transaction are requested in onPreparePropertys, and two validators are
 * registered before it runs.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveBillPermValidator;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveDeleteBillValidator;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 薪酬核算审批表-删除操作
 */
public class CalApproveBillDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // The data entities passed to beginOperationTransaction carry only loaded fields, so both
        // keys it reads must be added here.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("caltasks");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CalApproveDeleteBillValidator());
        args.addValidator(new CalApproveBillPermValidator());
    }

    /**
     * 关联其他服务处理--遍历计算任务,用来更新任务状态
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        String operationKey = args.getOperationKey();
        // Any other operation key passes through without touching persons, tasks or item-account
        // rows.
        if ("delete".equals(operationKey)) {
            DynamicObject[] dataEntities = args.getDataEntities();
            List<Long> approveBillIdList = new ArrayList<>(10);
            List<Long> calTaskIdSet = new ArrayList<>(16);
            for (DynamicObject dataEntity : dataEntities) {
                String billStatus = dataEntity.getString("billstatus");
                // Bills in any other status are skipped entirely, so their persons and tasks keep
                // their current state; if none match, both lists stay empty.
                if ("A".equals(billStatus)) {
                    approveBillIdList.add(dataEntity.getLong("id"));
                    calTaskIdSet.addAll(HSASCalApproveBillHelper.getCalTask(dataEntity));
                }
            }
            HSASCalApproveBillHelper approveBillHelper = new HSASCalApproveBillHelper();
            // This empty map goes to the helper together with the task ids, and
            // updateCalPersonCalstate later reads it alongside the map the helper returns.
            Map<Long, Integer> unAuditCalPersonMap = new HashMap<>(16);
            Map<Long, Integer> calPersonMap = approveBillHelper.getNotPassCalPersonIds(calTaskIdSet, unAuditCalPersonMap);
            HSASCalApproveBillHelper helper = new HSASCalApproveBillHelper();
            updateCalPersonCalstate(approveBillIdList, calPersonMap, helper, unAuditCalPersonMap);
            // Task statuses are refreshed only after the person statuses have been written in the
            // same transaction.
            for (Long calTaskId : calTaskIdSet) {
                PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
            }

            //删除薪酬核算结果调整分摊
            QFilter accountFilter = new QFilter("approvebill", "in", approveBillIdList);
            HRBaseServiceHelper.create("hsas_itemaccount").deleteByFilter(accountFilter.toArray());
        }
    }

    /**
     * Fetches the persons tied to the given bills through the helper and picks each one's status
     * from the two maps. For example, id 5 present only in calPersonMap becomes
     * APPROVALED_NOT_PASS; id 5 present in both maps, or id 7 in neither, becomes AUDIT.
     */
    protected void updateCalPersonCalstate(List<Long> approveBillIdList, Map<Long, Integer> calPersonMap, HSASCalApproveBillHelper helper, Map<Long, Integer> unAuditCalPersonMap) {
        SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calList = helper.getNeedUpdateCalPersonList(approveBillIdList, calHelper);
        for (DynamicObject cal : calList) {
            long id = cal.getLong("id");
            if (calPersonMap.containsKey(id) && !unAuditCalPersonMap.containsKey(id)) {
                cal.set("calstatus", CalStateEnum.APPROVALED_NOT_PASS.getCode());
            } else {
                cal.set("calstatus", CalStateEnum.AUDIT.getCode());
            }
        }
        // All changed persons are written in one batch call.
        calHelper.update(calList);
    }
}
