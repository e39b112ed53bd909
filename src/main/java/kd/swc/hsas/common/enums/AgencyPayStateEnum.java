/*
 * Codes for whether a pay detail already has an agency pay bill.
 */
package kd.swc.hsas.common.enums;

/**
 * 发放明细的代发单生成状态
 */
public enum AgencyPayStateEnum {

    /** 未生成 */
    NOT_GENERATE("0"),
    /** 已生成 */
    GENERATED("1");

    private final String code;

    AgencyPayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
