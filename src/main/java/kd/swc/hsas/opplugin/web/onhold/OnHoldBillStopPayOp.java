/*
 * Stop-pay operation for on-hold bills, built the same way as the release operation. Inside the
 * transaction, it sets the status of the on-hold records found for the bills to the stop-pay code.
 * After the transaction, it dispatches a message task for the bills, keyed by onholdbillstoppay.
 * The extra field keys give the validator and the message step each bill's org, message status,
 * person, dates and salary file.
 */
package kd.swc.hsas.opplugin.web.onhold;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.business.onhold.helper.OnHoldMsgHelper;
import kd.swc.hsas.opplugin.validator.onhold.OnHoldBillStopPayValidator;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 停发扣发单操作插件
 *
 */
public class OnHoldBillStopPayOp extends SWCDataBaseOp {
    private static final Log logger = LogFactory.getLog(OnHoldBillStopPayOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded so they are present on the entities passed to the validator and
        // to the message dispatch.
        e.getFieldKeys().add("org.id");
        e.getFieldKeys().add("msgstatus");
        e.getFieldKeys().add("person.name");
        e.getFieldKeys().add("person.empnumber");
        e.getFieldKeys().add("person.empnumber");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("salaryfile.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Calls the base class first so its validators stay registered alongside the stop-pay
        // check.
        super.onAddValidators(e);
        e.addValidator(new OnHoldBillStopPayValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // The status is written to the on-hold records located through the bills, within the
        // transaction, so a failure undoes it together with the operation.
        DynamicObject[] dynamicObjects = OnHoldBillHelper.queryOnHoldByDataEntities(dataEntities);

        // 完成停发操作，更新扣发状态字段
        OnHoldBillHelper.updateOnHoldStatus(dynamicObjects, OnHoldStatusEnum.STATUS_STOPPAY.getCode());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        // Runs after the transaction is finished, so the stop-pay stays in place even if sending
        // fails; the exception is only logged with its message text.
        try {
            // 停发完成后发送消息
            OnHoldMsgHelper.dispatchSendMsgTask("onholdbillstoppay", e.getDataEntities());
        } catch (Exception ex) {
            logger.error("发送消息出错：{}", ex.getMessage());
        }
    }
}
