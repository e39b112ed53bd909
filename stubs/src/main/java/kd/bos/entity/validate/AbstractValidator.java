// Stand-in for the host platform: the base of a validator; the host gives it the operation's entities and
// gathers the messages it adds.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private OperateOption option = OperateOption.create();

    private String operateKey;

    private String entityKey;

    private final List<Object[]> messages = new ArrayList<>();

    private boolean addBillNoForContent;

    /** Run by the host once the entities are set, before validate. */
    public void initialize() {
    }

    public abstract void validate();

    /** Whether each message is led by the entity's bill number. */
    public void setAddBillNoForContent(boolean addBillNoForContent) {
        this.addBillNoForContent = addBillNoForContent;
    }

    /** Set by the host before validate runs. */
    public void setContext(String entityKey, String operateKey, OperateOption option) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The host runs the operation's key as its type. */
    public String getOperateType() {
        return operateKey;
    }

    /** The host names the operation by its key. */
    public String getOperationName() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        String billNo = addBillNoForContent && dataEntity != null ? dataEntity.getBillNo() : null;
        messages.add(new Object[] {dataEntity, billNo == null ? message : billNo + ": " + message, level});
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    /** The messages added, each as { ExtendedDataEntity, message, ErrorLevel }. */
    public List<Object[]> getMessages() {
        return messages;
    }
}
