// Stand-in for the platform layer: the states of a calculation person's tax data.
package kd.swc.hsbp.common.enums;

public enum TaxStateEnum {
    PULLED("2");

    private final String code;

    TaxStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
