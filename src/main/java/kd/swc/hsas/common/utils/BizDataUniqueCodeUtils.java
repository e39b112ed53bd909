/*
 * Builds a business data unique code by joining a data code and an item id with an underscore.
 */
package kd.swc.hsas.common.utils;

/**
 * 业务数据唯一标识
 */
public final class BizDataUniqueCodeUtils {

    private BizDataUniqueCodeUtils() {
    }

    /**
     * 由业务数据编号和业务项目id组成，如 HSAS_1001_42
     */
    public static String getBizDataUniqueCode(String bizDataCode, long bizItemId) {
        return bizDataCode + '_' + bizItemId;
    }
}
