// Stand-in for the platform layer: the audit states of business data and their descriptions.
package kd.swc.hsbp.common.enums;

public enum BizDataRecordAuditStateEnum {

    AUDIT("C", "已审核"),
    REJECT("R", "已驳回"),
    OBSOLETE("F", "已废弃");

    private final String code;

    private final String desc;

    BizDataRecordAuditStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    /** The description of a state code; null for a code not listed. */
    public static String getDesc(String code) {
        for (BizDataRecordAuditStateEnum state : values()) {
            if (state.code.equals(code)) {
                return state.desc;
            }
        }
        return null;
    }
}
