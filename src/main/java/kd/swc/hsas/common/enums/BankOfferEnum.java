/*
 * Bank offer export states of a pay detail, with the codes that still allow an agency pay bill.
 */
package kd.swc.hsas.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 发放明细的银行报盘状态
 */
public enum BankOfferEnum {

    /** 未导出 */
    NOT_EXPORT("0"),
    /** 已导出 */
    EXPORTED("1"),
    /** 已作废 */
    INVALIDED("2");

    private final String code;

    BankOfferEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 可以生成代发单的报盘状态：未导出，或报盘已作废
     */
    public static List<String> getBankOfferArray() {
        // Each call returns a new fixed-size list holding the codes "0" and "2".
        return Arrays.asList(NOT_EXPORT.getCode(), INVALIDED.getCode());
    }
}
