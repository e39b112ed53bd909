// Stand-in for the host platform: the event that an operation's transaction was rolled back.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs extends OperationArgs {

    public RollbackOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public DynamicObject[] getDataEntitys() {
        return getDataEntities();
    }
}
