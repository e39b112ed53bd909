/*
 * Writes agency pay progress back to stored records. updateCaltablePayState re-derives each
 * calculation person's pay status from that person's pay details. It reads the details once, folds
 * them into one state per person, then loads and updates all the persons in a single batch.
 * submitCasWriteBackDetail moves the given pay details to paying. Neither method does anything for
 * a null or empty id set.
 */
package kd.swc.hsas.business.agencypay;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 代发单反写发放明细和核算大表
 */
public class AgencyPayWriteBackService {

    /**
     * 核算人员支付状态的先后：取其发放明细中排在最后的状态，付款中的明细优先，付款失败不被已付款遮盖
     */
    private static final List<String> PAY_STATE_ORDER = Arrays.asList(PayStateEnum.UNCREATE.getCode(),
        PayStateEnum.UNPAY.getCode(), PayStateEnum.PREPAREPAY.getCode(), PayStateEnum.PAID.getCode(),
        PayStateEnum.PAYFAIL.getCode(), PayStateEnum.PAYING.getCode());

    /**
     * 由发放明细重算核算大表（核算人员）的支付状态；已生成代发单的待付款明细为付款准备，没有明细的为未生成
     *
     * @param calPersonIds 核算人员id
     */
    public void updateCaltablePayState(Set<Long> calPersonIds) {
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIds);
        filter.and(new QFilter("abandonedstatus", "!=", Boolean.TRUE));
        Map<Long, String> calPersonPayState = new HashMap<>(calPersonIds.size());
        // Abandoned details are filtered out so they never affect a person's status.
        for (DynamicObject detail : detailHelper.query("calpersonid,paystate,agencypaystate", new QFilter[] {filter})) {
            String payState = detail.getString("paystate");
            // A detail still waiting for payment that already sits on a generated bill counts as
            // prepared for payment when the person's status is worked out.
            if (PayStateEnum.UNPAY.getCode().equals(payState)
                && AgencyPayStateEnum.GENERATED.getCode().equals(detail.getString("agencypaystate"))) {
                payState = PayStateEnum.PREPAREPAY.getCode();
            }
            // The state that sits later in PAY_STATE_ORDER wins. For example, PAID (index 3) and
            // PAYFAIL (index 4) give PAYFAIL, and PAYING (index 5) beats every other state. A code
            // not in the list has index -1 and loses to any listed code.
            calPersonPayState.merge(detail.getLong("calpersonid"), payState,
                (one, other) -> PAY_STATE_ORDER.indexOf(one) >= PAY_STATE_ORDER.indexOf(other) ? one : other);
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersons = calPersonHelper.query("id,paystatus", new QFilter[] {new QFilter("id", "in", calPersonIds)});
        for (DynamicObject calPerson : calPersons) {
            // A person with no non-abandoned detail has no entry in the map and is set to
            // UNCREATE.
            calPerson.set("paystatus", calPersonPayState.getOrDefault(calPerson.getLong("id"), PayStateEnum.UNCREATE.getCode()));
        }
        // All the persons are saved in one batch update. Ids that match no stored person are
        // silently skipped.
        calPersonHelper.update(calPersons);
    }

    /**
     * 代发单提交财务后，其发放明细进入付款中
     *
     * @param detailIds 发放明细id
     */
    public void submitCasWriteBackDetail(Set<Long> detailIds) {
        if (detailIds == null || detailIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObject[] details = detailHelper.query("id,paystate", new QFilter[] {new QFilter("id", "in", detailIds)});
        for (DynamicObject detail : details) {
            // The new state is set without checking the detail's current state.
            detail.set("paystate", PayStateEnum.PAYING.getCode());
        }
        detailHelper.update(details);
    }
}
