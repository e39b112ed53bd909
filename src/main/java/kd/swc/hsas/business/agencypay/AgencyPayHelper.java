/*
 * Builds the filter that picks which pay details may be put on an agency pay bill. Every condition
 * is joined with and, except the pay-state branch. That branch is built as its own filter, so its
 * or applies only inside it. The result is meant to be passed to a query on pay details.
 */
package kd.swc.hsas.business.agencypay;

import java.util.Arrays;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 代发单工具类
 */
public final class AgencyPayHelper {

    private AgencyPayHelper() {
    }

    /**
     * 可以加入代发单的发放明细：同一薪资核算组和组织下，未作废、未停缓发，且待付款（未生成代发单、报盘未导出或已作废）
     * 或付款失败，未在其他代发单中
     *
     * @param billId 代发单id
     * @param detailIds 发放明细id
     * @param payrollGroupId 薪资核算组id
     * @param orgId 组织id
     */
    public static QFilter getQFilter(long billId, Set<Long> detailIds, long payrollGroupId, long orgId) {
        QFilter filter = new QFilter("id", "in", detailIds);
        filter.and(new QFilter("payrollgrp.id", "=", payrollGroupId));
        filter.and(new QFilter("org.id", "=", orgId));
        filter.and(new QFilter("abandonedstatus", "!=", Boolean.TRUE));
        // The stop-pay codes are turned into strings because onholdstatus is compared as text, so
        // a detail on hold, stopped or abandoned is left out.
        filter.and(new QFilter("onholdstatus", "not in", Arrays.asList(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()),
            String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()), String.valueOf(OnHoldStatusEnum.ABANDON.getCode()))));
        QFilter payable = new QFilter("paystate", "=", PayStateEnum.UNPAY.getCode());
        payable.and(new QFilter("agencypaystate", "=", AgencyPayStateEnum.NOT_GENERATE.getCode()));
        payable.and(new QFilter("bankofferstatus", "in", BankOfferEnum.getBankOfferArray()));
        payable.or(new QFilter("paystate", "=", PayStateEnum.PAYFAIL.getCode()));
        filter.and(payable);
        // A detail must be free of any bill or already on this bill. Checking the details of a
        // bill being edited therefore keeps its own entries.
        filter.and(new QFilter("agencypaybill.id", "is null", null).or(new QFilter("agencypaybill.id", "=", billId)));
        return filter;
    }
}
