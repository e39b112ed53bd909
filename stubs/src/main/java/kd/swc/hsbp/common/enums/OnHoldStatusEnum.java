// Stand-in for the platform layer: the on-hold states of a calculation person.
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {
    STATUS_ONHOLD(1),
    STATUS_STOPPAY(2),
    STATUS_RELEASE(3);

    private final int code;

    OnHoldStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
