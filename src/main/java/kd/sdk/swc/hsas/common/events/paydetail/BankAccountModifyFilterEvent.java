/*
 * Keeps one filter list, created with the event; addFilter appends to it and getFilters returns
 * that same list, so a caller sees every filter added so far, in the order they were added.
 */
package kd.sdk.swc.hsas.common.events.paydetail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 银行卡变更选择发放明细前的过滤事件：扩展可以加上自己的过滤条件
 */
public class BankAccountModifyFilterEvent {

    private final List<QFilter> filters = new ArrayList<>();

    public List<QFilter> getFilters() {
        return filters;
    }

    public void addFilter(QFilter filter) {
        filters.add(filter);
    }
}
