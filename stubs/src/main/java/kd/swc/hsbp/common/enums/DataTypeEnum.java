// Stand-in for the platform layer: the data types of items, with the ids of their hsbs_datatype rows.
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {
    AMOUNT(1020L);

    private final long dbId;

    DataTypeEnum(long dbId) {
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }
}
