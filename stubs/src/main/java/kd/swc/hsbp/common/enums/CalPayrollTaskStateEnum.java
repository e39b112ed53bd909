// Stand-in for the platform layer: the states of a payroll calculation task.
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {
    CREATE("1"),
    UNCAL("2");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
