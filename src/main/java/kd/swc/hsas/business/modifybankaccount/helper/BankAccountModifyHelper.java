/*
 * Selects which chosen pay detail rows may have their bank account changed. It stacks query
 * conditions on the pay detail entity and then adds any conditions an extension placed on the
 * filter event. Callers create the event with the first method, let extensions fill it, and pass
 * it to the query, which loads only the ids.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEvent;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 银行卡变更单工具类
 */
public final class BankAccountModifyHelper {

    /** 已完成的银行卡变更单状态 */
    private static final String MODIFY_BILL_DONE = "E";

    private BankAccountModifyHelper() {
    }

    /**
     * 选择发放明细前的过滤事件，扩展的过滤条件加在事件上
     */
    public static BankAccountModifyFilterEvent beforeBankAccountModifyFilterEvent() {
        return new BankAccountModifyFilterEvent();
    }

    /**
     * 可以变更银行卡的发放明细：未进入付款流程（待付款或付款失败，未生成代发单），未停缓发，未在其他进行中的变更单里，
     * 未作废，且需要银行卡
     *
     * @param payDetailIds 选中的发放明细id
     * @param filterEvent 过滤事件
     */
    public static DynamicObject[] queryValidPkIdList(Set<Long> payDetailIds, BankAccountModifyFilterEvent filterEvent) {
        // No ids means no query and an empty array rather than null.
        if (payDetailIds == null || payDetailIds.isEmpty()) {
            return new DynamicObject[0];
        }
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("id", "in", payDetailIds));
        // Only unpaid rows or rows whose payment failed qualify.
        filters.add(new QFilter("paystate", "in", Arrays.asList(PayStateEnum.UNPAY.getCode(), PayStateEnum.PAYFAIL.getCode())));
        filters.add(new QFilter("agencypaystate", "!=", AgencyPayStateEnum.GENERATED.getCode()));
        // Excludes rows whose hold status is on hold, stopped or abandoned; the enum codes are
        // turned into strings for the list.
        filters.add(new QFilter("onholdstatus", "not in", Arrays.asList(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()),
            String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()), String.valueOf(OnHoldStatusEnum.ABANDON.getCode()))));
        // A row qualifies if it has no change bill, or if its bill is in the finished status E; a
        // bill in any other status blocks it.
        filters.add(new QFilter("acctmodifybill.id", "is null", null).or(new QFilter("acctmodifybill.billstatus", "=", MODIFY_BILL_DONE)));
        filters.add(new QFilter("abandonedstatus", "!=", Boolean.TRUE));
        filters.add(new QFilter("ismustbankcard", "=", Boolean.TRUE));
        // A null event adds nothing; event filters are added to the list and can only narrow the
        // result further.
        if (filterEvent != null) {
            filters.addAll(filterEvent.getFilters());
        }
        return new SWCDataServiceHelper("hsas_paydetail").query("id", filters.toArray(new QFilter[0]));
    }
}
