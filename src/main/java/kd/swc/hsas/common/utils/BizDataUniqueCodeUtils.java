package kd.swc.hsas.common.utils;

/**
 * 业务数据唯一编码
 */
public final class BizDataUniqueCodeUtils {

    private BizDataUniqueCodeUtils() {
    }

    /**
     * The unique code of one business data row: its identify number and its business item id, for example
     * "HSAS_1000001_501".
     */
    public static String getBizDataUniqueCode(String identifyNumber, long bizItemId) {
        return identifyNumber + "_" + bizItemId;
    }
}
