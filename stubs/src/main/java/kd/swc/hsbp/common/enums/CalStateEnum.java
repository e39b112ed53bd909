// Stand-in for the platform layer: the calculation states of a calculation person, in the order a person goes through them.
package kd.swc.hsbp.common.enums;

public enum CalStateEnum {
    UNCAL("0"),
    ALL_CALED("2"),
    AUDIT("3"),
    WAIT_APPROVALED("11"),
    APPROVALING("12"),
    APPROVALED_NOT_PASS("13"),
    APPROVAL("4"),
    APPROVALED("5");

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
