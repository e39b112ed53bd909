/*
 * Handles pay details when calculation results are taken back from approval. Unpaid, non-abandoned
 * details are flagged as abandoned and returned to the caller to save. Each person is sorted into
 * one of two caller-owned lists, depending on whether any of their details has to stay.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 核算明细（发放明细）
 */
public class CalDetailHelper {

    /** 尚未付款的发放明细状态：反审批时可废弃 */
    private static final List<String> WITHDRAWABLE = Arrays.asList(PayStateEnum.UNCREATE.getCode(), PayStateEnum.UNPAY.getCode(),
            PayStateEnum.PREPAREPAY.getCode(), PayStateEnum.PAYFAIL.getCode());

    private CalDetailHelper() {
    }

    /**
     * 反审批时处理核算人员的发放明细：the unpaid ones are abandoned and returned for saving. A person all of whose
     * pay details are abandoned goes into updateStatusCalPersons (its pay status returns to "not created"); a person
     * that keeps a paid or paying detail goes into updateCalStatusCalPersons.
     */
    public static List<DynamicObject> unApproveHandlePayDetail(List<Long> calPersonIds, List<Long> updateStatusCalPersons,
            List<Long> updateCalStatusCalPersons) {
        List<DynamicObject> updatePayDetails = new ArrayList<>(10);
        // Null or empty ids return an empty list and leave both output lists untouched.
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return updatePayDetails;
        }
        QFilter filter = new QFilter("calpersonid", "in", calPersonIds);
        // Details that are already abandoned are not read. They are neither flagged again nor able
        // to keep a person in the paid list.
        filter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        DynamicObject[] payDetails = new SWCDataServiceHelper("hsas_paydetail").query("id,calpersonid,paystate,abandonedstatus",
                new QFilter[] {filter});
        Map<Long, Boolean> keepsPaid = new HashMap<>(16);
        // Every requested person starts as false, so a person with no live details at all still
        // lands in updateStatusCalPersons.
        calPersonIds.forEach(id -> keepsPaid.put(id, Boolean.FALSE));
        for (DynamicObject payDetail : payDetails) {
            long calPersonId = payDetail.getLong("calpersonid");
            // Details are only flagged here, not saved. The caller must save the returned list.
            if (WITHDRAWABLE.contains(payDetail.getString("paystate"))) {
                payDetail.set("abandonedstatus", Boolean.TRUE);
                updatePayDetails.add(payDetail);
            } else {
                keepsPaid.put(calPersonId, Boolean.TRUE);
            }
        }
        // Each requested person goes into exactly one output list, in map order rather than input
        // order. Example: a person with one not-created detail and one paid detail has the first
        // abandoned and goes to updateCalStatusCalPersons.
        keepsPaid.forEach((calPersonId, paid) -> (paid ? updateCalStatusCalPersons : updateStatusCalPersons).add(calPersonId));
        return updatePayDetails;
    }
}
