// Stand-in for the host platform: the event before an operation's transaction; a plug-in may cancel it.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends OperationArgs {

    public boolean cancel;

    private String cancelMessage;

    private boolean dataEntitiesSet;

    public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        super(operationKey, validExtDataEntities);
    }

    /** The entities set by a plug-in, else those still valid: one taken from the valid list stays out of the operation. */
    @Override
    public DynamicObject[] getDataEntities() {
        if (dataEntitiesSet) {
            return super.getDataEntities();
        }
        return getValidExtDataEntities().stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }

    @Override
    public void setDataEntities(DynamicObject[] dataEntities) {
        super.setDataEntities(dataEntities);
        dataEntitiesSet = true;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }
}
