package kd.swc.hsas.business.agencypay.bean;

import java.util.List;

/**
 * 财务侧撤销代发的校验结果
 */
public class CancelPayResult {

    private boolean success;

    /** 不能撤销的代发单id */
    private List<String> failBills;

    public CancelPayResult(boolean success, List<String> failBills) {
        this.success = success;
        this.failBills = failBills;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<String> getFailBills() {
        return failBills;
    }

    @Override
    public String toString() {
        return "CancelPayResult{success=" + success + ", failBills=" + failBills + "}";
    }
}
