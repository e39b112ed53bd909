package kd.swc.hsas.common.enums;

/**
 * 计算任务的【发放工资条】设置
 */
public enum ReleaseSalarySlipEnum {
    // 审核后发放工资条
    AUDIT("1");

    private final String code;

    ReleaseSalarySlipEnum(String code) {
        this.code = code;
    }

    /**
     * The setting of the code, or null when the code names none.
     */
    public static ReleaseSalarySlipEnum getByCode(String code) {
        // A null or unknown code returns null instead of throwing, so callers must check the
        // result.
        for (ReleaseSalarySlipEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
