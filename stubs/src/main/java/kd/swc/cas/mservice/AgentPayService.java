// Stand-in for the cash management service of another product: its agent pay bills ("cas_agentpaybill" in the
// store, sourcebillid naming the payroll's agency pay bill) and whether their source may still be withdrawn.
package kd.swc.cas.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class AgentPayService {

    /** A source bill may be withdrawn until its agent pay bill is audited (billstatus "C") for the cashier. */
    public Map<String, Object> checkCancelPay(List<String> sourceBillIds) {
        List<String> failBills = new ArrayList<>();
        for (DynamicObject bill : Store.query("cas_agentpaybill", new QFilter("sourcebillid", "in", sourceBillIds))) {
            if ("C".equals(bill.getString("billstatus"))) {
                failBills.add(bill.getString("sourcebillid"));
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("failBills", failBills);
        return result;
    }
}
