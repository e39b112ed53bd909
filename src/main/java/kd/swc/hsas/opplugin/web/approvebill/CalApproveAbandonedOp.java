/*
 * Abandons approval bills. Inside the operation transaction each bill is reloaded, and bills in
 * status G whose workflow can be abandoned move to status F. The calculation persons on those
 * bills' calentryentity rows are set back to the AUDIT state. All reloaded bills are then updated,
 * and the operation's entities are narrowed to the abandoned ones. A workflow failure is reported
 * per bill rather than stopping the others.
 */
package kd.swc.hsas.opplugin.web.approvebill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveAbandonedValidator;
import kd.swc.hsas.opplugin.validator.approvebill.CalApproveBillPermValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * 薪酬核算-审批单废弃
 */
public class CalApproveAbandonedOp extends AbstractOperationServicePlugIn
{
    @Override
    public void onAddValidators(final AddValidatorsEventArgs args)
    {
        super.onAddValidators(args);
        // Validators are added in this order: the abandon rules first, then the permission check.
        args.addValidator(new CalApproveAbandonedValidator());
        args.addValidator(new CalApproveBillPermValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args)
    {
        DynamicObject[] entities = args.getDataEntities();
        List<Long> pkIdList = new ArrayList<>(10);
        for (DynamicObject entry : entities)
        {
            pkIdList.add(entry.getLong("id"));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_approvebill");
        // Bills are reloaded through the same helper that later updates them, so status changes
        // apply to these copies and not to the operation's entities.
        DynamicObject[] approveBillList = ApproveBillService.getApproveBillList(pkIdList, helper);
        List<Long> calPersonIds = new ArrayList<>(10);
        List<DynamicObject> successData = new ArrayList<>(approveBillList.length);
        for (DynamicObject approveBillDy : approveBillList)
        {
            // Because && short-circuits, abandoning the workflow is tried only for bills already
            // in status G. Other bills are left unchanged but are still passed to update.
            if ("G".equals(approveBillDy.getString("billstatus"))
                    && workFlowAbandon(approveBillDy))
            {
                approveBillDy.set("billstatus", "F");
                DynamicObjectCollection calPersonEntry = approveBillDy.getDynamicObjectCollection("calentryentity");
                // For example, two abandoned bills with three and two entry rows add five ids, and
                // a person on both bills is added twice.
                calPersonEntry.forEach(calPerson -> calPersonIds.add(calPerson.getLong("calpersonid")));
                successData.add(approveBillDy);
            }
        }
        changeCalstate(calPersonIds);
        helper.update(approveBillList);
        // Later stages see only the bills that were abandoned; if none were, they get an empty
        // array.
        args.setDataEntities(successData.toArray(new DynamicObject[0]));
    }

    /**
     * 回写核算人员的核算状态
     */
    private void changeCalstate(List<Long> calPersonIds)
    {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);
        DynamicObject[] calTableArr = helper.query("id,calstatus", new QFilter[] {filter});
        for (DynamicObject calTableDy : calTableArr){
            calTableDy.set("calstatus", CalStateEnum.AUDIT.getCode());
        }
        helper.update(calTableArr);
    }


    /**
     * 废弃审批单的同时，将工作流也废弃
     */
    private boolean workFlowAbandon(DynamicObject approveBillDy)
    {
        // A separate transaction keeps a workflow failure from rolling back the surrounding
        // operation transaction. Marking rollback affects only this inner transaction.
        TXHandle txHandle = TX.requiresNew();
        try
        {
            String businessKey = approveBillDy.getString("id");
            // A bill with no running process still counts as a success, so it is abandoned without
            // any workflow call.
            if (WorkflowServiceHelper.inProcess(businessKey))
            {
                WorkflowServiceHelper.abandonByBusienssKey(businessKey);
            }
            return true;
        }
        catch (Exception exception)
        {
            txHandle.markRollback();
            setErrorMsg(approveBillDy.getLong("id"), approveBillDy.getString("billno"));
            return false;
        }
        finally
        {
            txHandle.close();
        }
    }

    private void setErrorMsg(Long id, String billNo)
    {
        ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
        // The localized template takes the bill number as its single %s, and Locale.ROOT keeps
        // formatting independent of the server locale.
        validationErrorInfo.setMessage(String.format(Locale.ROOT, ResManager.loadKDString("%s：工作流正在流转，无法废弃，请稍后再试。",
                "CalApproveAbandonedOp_0", "swc-hsas-opplugin", new Object[0]), billNo));
        validationErrorInfo.setPkValue(id);
        // The entry is recorded at Error level, keyed by the bill id.
        validationErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
        operationResult.addErrorInfo(validationErrorInfo);
    }
}
