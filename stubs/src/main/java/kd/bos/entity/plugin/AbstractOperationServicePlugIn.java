// Stand-in for the host platform: the base of an operation plug-in, with the events the host runs in order.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;

    protected OperationResult operationResult;

    protected OperateOption operateOption;

    /** Set by the host before the first event. */
    public void setContext(MainEntityType billEntityType, OperateOption option, OperationResult result) {
        this.billEntityType = billEntityType;
        this.operateOption = option;
        this.operationResult = result;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void initialize(InitOperationArgs e) {
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void rollbackOperation(RollbackOperationArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
