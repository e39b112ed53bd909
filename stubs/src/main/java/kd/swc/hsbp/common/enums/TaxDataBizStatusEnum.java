// Stand-in for the platform layer: the business states of a tax calculation document.
package kd.swc.hsbp.common.enums;

public enum TaxDataBizStatusEnum {
    NEW("1"),
    EXPORT("2");

    private final String code;

    TaxDataBizStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
