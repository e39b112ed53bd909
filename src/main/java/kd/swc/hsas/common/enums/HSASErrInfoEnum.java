package kd.swc.hsas.common.enums;

import java.util.Locale;

/**
 * 薪酬核算的错误信息
 */
public enum HSASErrInfoEnum {
    COMMON_SYSTEM_ERROR("hsas.common.systemerror", "%s");

    private final String errCode;

    private final String msg;

    HSASErrInfoEnum(String errCode, String msg) {
        this.errCode = errCode;
        this.msg = msg;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getMsg(Object... args) {
        return String.format(Locale.ROOT, msg, args);
    }
}
