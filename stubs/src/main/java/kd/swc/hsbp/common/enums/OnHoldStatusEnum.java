// Stand-in for the platform layer: the hold status of a payroll record, bill, pay detail or calculation row.
package kd.swc.hsbp.common.enums;

public enum OnHoldStatusEnum {

    STATUS_ONHOLD(1), STATUS_TOPAY(2), STATUS_STOPPAY(3), STATUS_RELEASE(4), ABANDON(5);

    private final int code;

    OnHoldStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
