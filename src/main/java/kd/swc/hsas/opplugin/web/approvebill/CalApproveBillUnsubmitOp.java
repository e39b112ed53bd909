/*
 * Withdraws submitted approval bills. On the "unsubmit" operation it collects bill ids and their
 * task ids, then fetches the calculation persons tied to those bills through the bill helper.
 * Every one of those persons is set back to waiting-for-approval in a single update.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveBillPermValidator;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveUnsubmitBillValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * @Description: 撤销
 */
public class CalApproveBillUnsubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("caltasks");
        fieldKeys.add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CalApproveUnsubmitBillValidator());
        args.addValidator(new CalApproveBillPermValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Other operation keys routed to this plug-in change nothing.
        if ("unsubmit".equals(operationKey)) {
            // 撤销时将核算人员状态置回待审批
            DynamicObject[] dataEntities = e.getDataEntities();
            List<Long> calTaskIdSet = new ArrayList<>(16);
            List<Long> approveBillIdList = new ArrayList<>();
            setApproveBillState(dataEntities,approveBillIdList,calTaskIdSet);

            SWCDataServiceHelper calHelper = new SWCDataServiceHelper("hsas_calperson");
            HSASCalApproveBillHelper helper = new HSASCalApproveBillHelper();
            // The helper gets the bill ids and the calculation-person service, and returns the
            // persons whose status is reset below.
            DynamicObject[] calPersonList =helper.getNeedUpdateCalPersonList(approveBillIdList,calHelper);
            for (DynamicObject calPerson : calPersonList) {
                calPerson.set("calstatus", CalStateEnum.WAIT_APPROVALED.getCode());
            }
            // One update writes every person's new status; an empty result leaves nothing to
            // write.
            calHelper.update(calPersonList);
        }

    }


    /**
     * 收集审批单id与核算任务id
     * @param dataEntities
     * @param approveBillIdList
     * @param calTaskIdSet
     */
    protected void setApproveBillState (DynamicObject[] dataEntities, List<Long> approveBillIdList, List<Long> calTaskIdSet) {
        // Adds one bill id per entity and all task ids of each bill, so a task shared by two bills
        // appears twice in the list.
        for (DynamicObject dataEntity : dataEntities) {
            approveBillIdList.add(dataEntity.getLong("id"));
            calTaskIdSet.addAll(HSASCalApproveBillHelper.getCalTask(dataEntity));
        }
    }


}
