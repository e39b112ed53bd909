/*
 * Calls the cashier service's checkCancelPay remotely with bill ids and wraps the failBills list
 * it returns in a CancelPayResult.
 */
package kd.swc.hsas.business.agencypay;

import java.util.List;
import java.util.Map;

import kd.swc.hsas.business.agencypay.bean.CancelPayResult;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 代发单调用财务（出纳）侧的服务
 */
public final class AgencyPayMService {

    private AgencyPayMService() {
    }

    /**
     * 询问出纳侧代发单是否还可以撤销，返回不能撤销的单据
     *
     * @param billIds 代发单id
     */
    @SuppressWarnings("unchecked")
    public static CancelPayResult checkUnSubmitCas(List<String> billIds) {
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeBizService("fi", "cas",
            "IAgentPayService", "checkCancelPay", billIds);
        // A missing answer gives null rather than an empty result, so callers must check for null
        // before reading failed bills.
        if (result == null) {
            return null;
        }
        // If the answer has no "failBills" key, the result holds a null list.
        return new CancelPayResult((List<String>) result.get("failBills"));
    }
}
