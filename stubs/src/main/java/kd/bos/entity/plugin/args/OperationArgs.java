// Stand-in for the host platform: what every operation event carries, the operation's key and its entities.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class OperationArgs {

    private final String operationKey;

    private DynamicObject[] dataEntities;

    private final List<ExtendedDataEntity> validExtDataEntities;

    public OperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        this.operationKey = operationKey;
        this.validExtDataEntities = validExtDataEntities;
        this.dataEntities = validExtDataEntities.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }

    public OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
        this.validExtDataEntities = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            validExtDataEntities.add(new ExtendedDataEntity(dataEntity));
        }
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }
}
