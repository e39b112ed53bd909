// Stand-in for the platform layer: the release states of a salary slip.
package kd.swc.hsbp.common.enums;

public enum ReleaseStateEnum {
    RELEASED("3"),
    RELEASEING("8");

    private final String code;

    ReleaseStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
