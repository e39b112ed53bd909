// Stand-in for the platform layer: the operations recorded on business data.
package kd.swc.hsbp.common.enums;

public enum BizDataOperateEnum {

    OPERATE_MANUAL_ADD("1"),
    OPERATE_MANUAL_UPDATE("2"),
    OPERATE_MANUAL_ABANDON("3"),
    OPERATE_REJECT("4"),
    OPERATE_UPDATEBSED("5"),
    OPERATE_TRANS_SALARYFILE("6");

    private final String code;

    BizDataOperateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
