// Stand-in for the platform layer: the hold states of a calculation record's pay, its hold bill and pay details.
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {

    STATUS_ONHOLD(1), // 暂停发放
    STATUS_RELEASE(2), // 已解薪
    STATUS_STOPPAY(3), // 终止发放
    STATUS_TOPAY(4), // 待发放
    ABANDON(5); // 已作废

    private final Integer code;

    OnHoldStatusEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
