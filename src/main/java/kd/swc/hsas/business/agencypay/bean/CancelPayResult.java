/*
 * Holds the bill ids the cashier side refused to cancel. The list is stored as passed and returned
 * as is by getFailBills, so it may be null.
 */
package kd.swc.hsas.business.agencypay.bean;

import java.util.List;

/**
 * 财务侧撤销代发的校验结果
 */
public class CancelPayResult {

    /** 不能撤销的代发单id */
    private List<String> failBills;

    public CancelPayResult(List<String> failBills) {
        this.failBills = failBills;
    }

    public List<String> getFailBills() {
        return failBills;
    }

    @Override
    public String toString() {
        return "CancelPayResult{failBills=" + failBills + "}";
    }
}
