// Stand-in for the platform layer: the fields of business data whose changes are recorded.
package kd.swc.hsbp.common.enums;

public enum BizDataUpdateFieldEnum {

    BSED("bsed"),
    BSLED("bsled"),
    AUDITSTATUS("auditstatus"),
    SALARYFILE("salaryfile");

    private final String code;

    BizDataUpdateFieldEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
