// Stand-in for the platform layer: the pay states of a calculation person and of a pay detail.
package kd.swc.hsbp.common.enums;

public enum PayStateEnum {
    UNCREATE("0"),
    UNPAY("1"),
    PAYING("2"),
    PAID("3"),
    PREPAREPAY("4"),
    PAYFAIL("5");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
