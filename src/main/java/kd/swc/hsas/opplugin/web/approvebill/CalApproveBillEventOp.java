/*
 * Reacts to workflow operation keys on calculation approval bills. It re-reads the selected bills,
 * gathers the calculation person ids from their entry rows, and sets a matching status on the
 * bills and on those persons. On approval it also moves qualifying pay-detail rows to paystate
 * "1". After the bills are saved, each distinct calculation task is refreshed under a per-task
 * distributed lock. Person statuses are saved inside setCalStatus, before the bills are saved.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * @Description 薪酬核算审批表事件处理
 **/
public class CalApproveBillEventOp extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(CalApproveBillEventOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("caltasks");
        fieldKeys.add("approvebilltplv");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] approveBills = args.getDataEntities();

        List<Long> billIdList = new ArrayList<>(10);
        // A HashSet removes duplicate task ids, so a task shared by several bills is refreshed
        // only once.
        Set<Long> calTaskIds = new HashSet<>(approveBills.length);
        for (DynamicObject dynamicObject : approveBills) {
            long id = dynamicObject.getLong("id");
            billIdList.add(id);
            calTaskIds.addAll(HSASCalApproveBillHelper.getCalTask(dynamicObject));
        }

        // Bills are queried again by id because the entry rows and their calpersonid values come
        // from this query, not from the operation's data entities.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        QFilter filter = new QFilter("id", "in", billIdList);
        // 根据选中的记录查询薪酬核算审批表的数据
        DynamicObject[] needUpdateBillDy = helper.query("id,billstatus,recentapprovedate,calentryentity.caltableid,calpersonid", new QFilter[]{filter});

        // 获取审批表中所有核算人员的ID
        List<Long> needUpdateCalPersonIdList = getNeedUpdateCalPersonIdList(needUpdateBillDy);
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calTableFilter = new QFilter("id", "in", needUpdateCalPersonIdList);
        // 查询待更新的计算人员数据
        DynamicObject[] needUpdateCalPersonDy = calPersonHelper.query("id,calresultid,calstatus,caltask.id", new QFilter[]{calTableFilter});
        // 根据操作key更新审核状态
        switch (args.getOperationKey()) {
            // Each case pairs one bill status code ("E", "G", "D", "C") with one person state.
            case "wfauditnotpass":
                // 设置审批表状态为审核不通过
                setApproveStatus(needUpdateBillDy, "E");
                // 设置计算人员状态为审核不通过
                setCalStatus(calPersonHelper, needUpdateCalPersonDy, CalStateEnum.APPROVALED_NOT_PASS.getCode());
                break;
            case "wfrejecttosubmit":
                // 设置审批表状态为待审核
                setApproveStatus(needUpdateBillDy, "G");
                // 设置计算人员状态为待审核
                setCalStatus(calPersonHelper, needUpdateCalPersonDy, CalStateEnum.WAIT_APPROVALED.getCode());
                break;
            case "wfauditing":
                // 设置审批表状态为审核中
                setApproveStatus(needUpdateBillDy, "D");
                // 设置计算人员状态为审核中
                setCalStatus(calPersonHelper, needUpdateCalPersonDy, CalStateEnum.APPROVALING.getCode());
                break;
            case "wfauditpass":
                // 设置审批表状态为审核通过
                setApproveStatus(needUpdateBillDy, "C");
                // 设置计算人员状态为审核通过
                setCalStatus(calPersonHelper, needUpdateCalPersonDy, CalStateEnum.APPROVALED.getCode());
                // 更新工资条数据
                updatePayDetail(needUpdateCalPersonIdList);
                break;
            // For any other key, the bills are still written back unchanged and the tasks are
            // still refreshed.
            default:
                break;
        }
        // 保存审批表数据
        helper.update(needUpdateBillDy);
        // 更新计算任务
        for (Long calTaskId : calTaskIds) {
            // Locking per task id means concurrent operations on the same task run the refresh one
            // at a time.
            String lockKey = "swc_updateCalApproveBillTask_" + calTaskId;
            try (DLock lock = DLock.create(lockKey)) {
                // If the lock cannot be acquired within 30000 ms, that task's refresh is skipped
                // without any log entry.
                if (lock.tryLock(30000L)) {
                    PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
                }
            } catch (Exception e) {
                // 锁超时
                LOGGER.info("lock time out calTaskId is: {}", calTaskId);
                LOGGER.info("lock time out: {}", e.getMessage());
            }
        }

    }

    /**
     * Selects the pay-detail rows of the given persons that are not abandoned and have paystate
     * "0", sets them to "1" and saves them. For example, rows with paystate 0, 0 and 1 for one
     * person: only the first two are selected and changed.
     */
    private void updatePayDetail(List<Long> calPersonIdList){
        SWCDataServiceHelper payDetailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        filter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        filter.and(new QFilter("paystate", "=", "0"));
        DynamicObject[] payDetailArr = payDetailHelper.query("id,caltableid,paystate", new QFilter[]{filter});
        for (DynamicObject payDetailDy: payDetailArr) {
            payDetailDy.set("paystate", "1");
        }
        payDetailHelper.save(payDetailArr);
    }

    /**
     * 获取审批表中所有核算人员的ID
     */
    protected List<Long> getNeedUpdateCalPersonIdList(DynamicObject[] needUpdateBillDy) {
        // Flattens the entry rows of every bill in bill order; a person listed in two bills
        // appears twice.
        List<Long> calPersonIdList = new ArrayList<>(10);
        for (DynamicObject approveBillDy : needUpdateBillDy) {
            DynamicObjectCollection dynamicObjectCollection = approveBillDy.getDynamicObjectCollection("calentryentity");
            for(DynamicObject entryDy : dynamicObjectCollection){
                calPersonIdList.add(entryDy.getLong("calpersonid"));
            }
        }
        return  calPersonIdList;
    }

    /**
     * 设置审批表单据状态
     */
    private void setApproveStatus(DynamicObject[] approveBills, String billstatus) {
        for (DynamicObject dynamicObject : approveBills) {
            dynamicObject.set("billstatus", billstatus);
            // 记录最近审批时间
            dynamicObject.set("recentapprovedate", new Date());
        }
    }

    private void setCalStatus(SWCDataServiceHelper calPersonHelper, DynamicObject[] calPersons, String calStatus) {
        for (DynamicObject dynamicObject : calPersons) {
            dynamicObject.set("calstatus", calStatus);
        }
        // 保存数据库
        calPersonHelper.update(calPersons);
    }
}
