// Stand-in for the platform layer: the data types of items, with the ids of their hsbs_datatype rows.
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {
    NUMERIC(1010L),
    AMOUNT(1020L),
    TEXT(1030L),
    DATE(1050L);

    private final long dbId;

    DataTypeEnum(long dbId) {
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }
}
