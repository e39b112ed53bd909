/*
 * Maps the entry pay states "1", "2" and "3" of an agency pay bill onto pay detail pay states.
 */
package kd.swc.hsas.business.agencypay.payresult;

import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 代发结果反写发放明细
 */
public final class AgentPayResultWriteBackHelper {

    /** 代发单分录支付状态：付款中 */
    public static final String ENTRY_PAYING = "1";

    /** 代发单分录支付状态：付款成功 */
    public static final String ENTRY_PAID = "2";

    /** 代发单分录支付状态：付款失败 */
    public static final String ENTRY_PAYFAIL = "3";

    private AgentPayResultWriteBackHelper() {
    }

    /**
     * 代发单分录的支付状态对应的发放明细支付状态；未付款（或空）为待付款
     */
    public static String getDetailPayState(String entryPayState) {
        // equals is called on the constant, so a null entry state does not throw; it falls through
        // to the default.
        if (ENTRY_PAYING.equals(entryPayState)) {
            return PayStateEnum.PAYING.getCode();
        }
        if (ENTRY_PAID.equals(entryPayState)) {
            return PayStateEnum.PAID.getCode();
        }
        if (ENTRY_PAYFAIL.equals(entryPayState)) {
            return PayStateEnum.PAYFAIL.getCode();
        }
        // Any other value falls to UNPAY, including null, an empty string or an unknown code such
        // as "4".
        return PayStateEnum.UNPAY.getCode();
    }
}
