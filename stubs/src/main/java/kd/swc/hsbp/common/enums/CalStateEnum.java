// Stand-in for the platform layer: the calculation states of a calculation record, in the order a record passes them.
package kd.swc.hsbp.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum CalStateEnum {

    UNCAL("0"), // 未计算
    ALL_CALED("2"), // 计算完成
    AUDIT("3"), // 已审核
    WAIT_APPROVALED("11"), // 待审批
    APPROVALING("12"), // 审批中
    APPROVALED_NOT_PASS("13"), // 审批不通过
    APPROVALED("14"), // 审批通过
    APPROVAL("4"); // 已审批

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The codes of the given state and of every state that follows it. */
    public static List<String> getCalStateCodesAfter(CalStateEnum state) {
        List<String> codes = new ArrayList<>();
        for (CalStateEnum value : values()) {
            if (value.ordinal() >= state.ordinal()) {
                codes.add(value.code);
            }
        }
        return codes;
    }
}
