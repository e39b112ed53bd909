// Stand-in for the platform layer: the states of business data held by the personnel data service.
package kd.swc.hsbp.common.enums;

public enum BizDataStatusEnum {

    SALARY_REJECT("R"),
    HSAS_DISABLED("F");

    private final String code;

    BizDataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
