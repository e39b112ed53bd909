/*
 * Pay schedule status codes for the overdue states.
 */
package kd.swc.hsas.common.enums;

/**
 * 薪资日程状态
 */
public enum PayScheduleStatusEnum {
    OVERDUE("3"),
    OVERDUE_FINISHED("4");

    private final String code;

    PayScheduleStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
