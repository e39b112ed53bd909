/*
 * Release operation for on-hold bills. Inside the transaction, it looks up the on-hold records
 * belonging to the bills and sets their status to the release code. After the transaction, it
 * dispatches a message task for the bills. The extra field keys give later steps each bill's org,
 * message status, person, dates and salary file.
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
import kd.swc.hsas.opplugin.validator.onhold.OnHoldBillReleaseValidator;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 解扣单操作插件
 *
 */
public class OnHoldBillReleaseOp extends SWCDataBaseOp {

    private static final Log logger = LogFactory.getLog(OnHoldBillReleaseOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The org, person and date fields are loaded so they are present on the entities used by
        // the validator and the message step.
        e.getFieldKeys().add("org.id");
        e.getFieldKeys().add("msgstatus");
        e.getFieldKeys().add("person.name");
        e.getFieldKeys().add("person.empnumber");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
        e.getFieldKeys().add("salaryfile.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Calls the base class first so its validators stay registered alongside the release
        // check.
        super.onAddValidators(e);
        e.addValidator(new OnHoldBillReleaseValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // The status is changed on the on-hold records found from the bills, not on the bills, and
        // inside the transaction so it is rolled back with the operation.
        DynamicObject[] dynamicObjects = OnHoldBillHelper.queryOnHoldByDataEntities(dataEntities);

        // 完成解扣操作，更新扣发状态字段
        OnHoldBillHelper.updateOnHoldStatus(dynamicObjects, OnHoldStatusEnum.STATUS_RELEASE.getCode());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the transaction, so a send error cannot undo the release; failures are logged
        // with their message text only.
        try {
            // 解扣完成后发送消息
            OnHoldMsgHelper.dispatchSendMsgTask("onholdbillrelease", e.getDataEntities());
        } catch (Exception ex) {
            logger.error("发送消息出错：{}", ex.getMessage());
        }
    }
}
