/*
 * Reasons why a pay detail cannot produce an agency pay bill, each with a resource id used for
 * localisation.
 */
package kd.swc.hsas.common.enums;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发放明细生成代发单的失败原因
 */
public enum PaydetailCreateErrorEnum {

    ABANDON("编号为%s的档案：发放明细已作废，无法生成代发单。", "PaydetailCreateErrorEnum_0"),
    STOPPAY("编号为%s的档案：发放明细已停发或暂停发放，无法生成代发单。", "PaydetailCreateErrorEnum_1"),
    NOT_UNPAY("编号为%s的档案：发放明细不是待付款或付款失败状态，或已生成代发单，无法生成代发单。", "PaydetailCreateErrorEnum_2"),
    NO_CASHINTERGRATION("编号为%s的档案：支付主体未设置出纳集成，无法生成代发单。", "PaydetailCreateErrorEnum_3"),
    NO_BANKCARD("编号为%s的档案：发放明细缺少必填的薪资卡，无法生成代发单。", "PaydetailCreateErrorEnum_4"),
    ACCT_MODIFY("编号为%s的档案：发放明细正在进行银行卡变更，无法生成代发单。", "PaydetailCreateErrorEnum_5");

    private final String desc;

    private final String resId;

    PaydetailCreateErrorEnum(String desc, String resId) {
        this.desc = desc;
        this.resId = resId;
    }

    /**
     * 带档案编号的失败原因
     */
    public String getDescString(String salaryFileNumber) {
        // The text is localised by resId from swc-hsas-common, falling back to desc, and then the
        // file number fills its single %s.
        return String.format(Locale.ROOT, ResManager.loadKDString(desc, resId, "swc-hsas-common"), salaryFileNumber);
    }
}
