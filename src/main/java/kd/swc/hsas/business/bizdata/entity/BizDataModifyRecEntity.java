/*
 * A plain mutable holder for one field change on one piece of business data. Each field has a
 * getter and setter with no checks. The long ids stay 0 and the strings null until they are set.
 * The before and after values are kept as text whatever the type of the changed field, so a reader
 * must parse them back when needed.
 */
package kd.swc.hsas.business.bizdata.entity;

/**
 * 业务数据修改记录：一条业务数据的一个字段的一次修改
 */
public class BizDataModifyRecEntity {

    /** Salary file. */
    private long salaryFileId;

    /** Business item. */
    private long bizItemId;

    /** Business item group (data access template). */
    private long bizItemGroupId;

    /** Identify number of the data changed. */
    private String bizDataNum;

    /** Identify number of the data whose operation made the change. */
    private String opBizDataNum;

    /** Field changed. */
    private String updateField;

    /** Value before. */
    private String beforeUpdate;

    /** Value after. */
    private String afterUpdate;

    /** Description of the change. */
    private String description;

    /** Data source of the data. */
    private String dataSources;

    /** Operation. */
    private String operate;

    /** Id of the data changed. */
    private long dataId;

    /** Model type: 1 business data, 2 business data record. */
    private String modelType;

    public long getSalaryFileId() {
        return salaryFileId;
    }

    /**
     * Nothing rejects 0 or negative ids; 0 is also the value a record has when this is never
     * called.
     */
    public void setSalaryFileId(long salaryFileId) {
        this.salaryFileId = salaryFileId;
    }

    public long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public long getBizItemGroupId() {
        return bizItemGroupId;
    }

    public void setBizItemGroupId(long bizItemGroupId) {
        this.bizItemGroupId = bizItemGroupId;
    }

    public String getBizDataNum() {
        return bizDataNum;
    }

    public void setBizDataNum(String bizDataNum) {
        this.bizDataNum = bizDataNum;
    }

    public String getOpBizDataNum() {
        return opBizDataNum;
    }

    public void setOpBizDataNum(String opBizDataNum) {
        this.opBizDataNum = opBizDataNum;
    }

    public String getUpdateField() {
        return updateField;
    }

    public void setUpdateField(String updateField) {
        this.updateField = updateField;
    }

    public String getBeforeUpdate() {
        return beforeUpdate;
    }

    /**
     * Any value type must be turned into text by the caller first.
     */
    public void setBeforeUpdate(String beforeUpdate) {
        this.beforeUpdate = beforeUpdate;
    }

    public String getAfterUpdate() {
        return afterUpdate;
    }

    public void setAfterUpdate(String afterUpdate) {
        this.afterUpdate = afterUpdate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDataSources() {
        return dataSources;
    }

    public void setDataSources(String dataSources) {
        this.dataSources = dataSources;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public long getDataId() {
        return dataId;
    }

    /**
     * The id of the data changed is separate from its identify number; both may be set together.
     */
    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    public String getModelType() {
        return modelType;
    }

    /**
     * Any string is accepted; nothing here limits the value to the two documented model types.
     */
    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}
