/*
 * Provides the queries and state changes behind the calculation list. Three lookups share one
 * private query that returns the persons owning at least one non-abandoned pay detail matching an
 * extra condition. doAudit and doUnAudit set audit fields on the given person rows and save them.
 * doUnAudit also deletes the persons' not-created and unpaid pay details and, for the listed ids,
 * their cost allocation details.
 */
package kd.swc.hsas.business.cal.service;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;

/**
 * 核算列表（计算表）服务
 */
public class HSASCalListService {

    /** 银行报盘状态：导出中、已导出 */
    private static final List<String> BANK_OFFER_EXPORTED = Arrays.asList("1", "2");

    /**
     * 未废弃的发放明细中银行报盘状态为“导出中”或“已导出”的核算人员
     */
    public Set<Long> getBankOfferExportedIds(List<Long> calPersonIds) {
        return calPersonIdsOfPayDetails(calPersonIds, new QFilter("bankofferstatus", "in", BANK_OFFER_EXPORTED));
    }

    /**
     * 未废弃的发放明细已发起银行卡信息变更的核算人员
     */
    public Set<Long> acctModifyIds(List<Long> calPersonIds) {
        return calPersonIdsOfPayDetails(calPersonIds, new QFilter("acctmodifybill", "is not null", null));
    }

    /**
     * 未废弃的发放明细已有导出报盘记录的核算人员
     */
    public Set<Long> bankOfferInvalidedIds(List<Long> calPersonIds) {
        return calPersonIdsOfPayDetails(calPersonIds, new QFilter("bankofferlog", "is not null", null));
    }

    /**
     * Adds the caller's condition to two fixed ones: the detail belongs to these persons and is
     * not abandoned. A person is returned once, however many of their details match.
     */
    private Set<Long> calPersonIdsOfPayDetails(List<Long> calPersonIds, QFilter condition) {
        Set<Long> result = new HashSet<>(16);
        // Null or empty ids give an empty set without a query.
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("calpersonid", "in", calPersonIds);
        filter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        filter.and(condition);
        for (DynamicObject payDetail : new SWCDataServiceHelper("hsas_paydetail").query("id,calpersonid", new QFilter[] {filter})) {
            result.add(payDetail.getLong("calpersonid"));
        }
        return result;
    }

    /**
     * 核算结果审核：the persons become audited, with the auditor and the time.
     */
    public void doAudit(DynamicObject[] calPersons, Boolean taxCalEnableStatus) {
        // All persons audited in one call share this timestamp and the current user as auditor.
        Date now = new Date();
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("calstatus", CalStateEnum.AUDIT.getCode());
            calPerson.set("auditor", RequestContext.get().getCurrUserId());
            calPerson.set("audittime", now);
        }
        // Fields are set in memory first and written in a single update at the end.
        new SWCDataServiceHelper("hsas_calperson").update(calPersons);
    }

    /**
     * 核算结果反审核：the persons go back to "calculated"; their unpaid pay details are deleted (pay status back to
     * "not created"), and so are the cost allocation details of the persons named in allotCalPersonIds.
     */
    public void doUnAudit(DynamicObject[] calPersons, String[] allotCalPersonIds, Boolean taxCalEnableStatus) {
        // An empty array returns before any delete or update.
        if (calPersons.length == 0) {
            return;
        }
        Set<Long> ids = new HashSet<>(calPersons.length);
        for (DynamicObject calPerson : calPersons) {
            ids.add(calPerson.getLong("id"));
            calPerson.set("calstatus", CalStateEnum.ALL_CALED.getCode());
            // Pay status goes back to not created for every given person, and the auditor and
            // audit time are cleared.
            calPerson.set("paystatus", PayStateEnum.UNCREATE.getCode());
            calPerson.set("auditor", null);
            calPerson.set("audittime", null);
        }
        QFilter payDetailFilter = new QFilter("calpersonid", "in", ids);
        // Only details in not-created or unpaid state are deleted. Unlike the lookups above, this
        // filter does not look at abandonedstatus.
        payDetailFilter.and(new QFilter("paystate", "in", Arrays.asList(PayStateEnum.UNCREATE.getCode(), PayStateEnum.UNPAY.getCode())));
        new SWCDataServiceHelper("hsas_paydetail").deleteByFilter(new QFilter[] {payDetailFilter});
        if (allotCalPersonIds != null && allotCalPersonIds.length > 0) {
            List<String> allotIds = Arrays.asList(allotCalPersonIds);
            // Allocation details are matched on caltableid against the ids as passed in,
            // independent of calPersons.
            QFilter allotFilter = new QFilter("caltableid", "in", allotIds);
            new SWCDataServiceHelper("pcs_allotdetail").deleteByFilter(new QFilter[] {allotFilter});
        }
        // The persons are saved last, after both deletes.
        new SWCDataServiceHelper("hsas_calperson").update(calPersons);
    }
}
