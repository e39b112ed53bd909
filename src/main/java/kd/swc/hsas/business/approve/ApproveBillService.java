/*
 * Reads and updates records tied to approval bills: templates, item accounts (hsas_itemaccount),
 * pay details and calculation persons. Each method makes its own SWCDataServiceHelper, queries by
 * id sets, changes the loaded objects and writes them back in one batch update. The template
 * checks accept a partly loaded template and fetch the full one only when the field they need is
 * missing. The item account methods share ApproveBillAccountDTO. getItemInfoInCalTable fills its
 * id list; updateItemAccountDy reads that list together with the bill id;
 * saveAdjustedItemAccountDy reads its adjusted amounts.
 */
package kd.swc.hsas.business.approve;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.dto.ApproveBillAccountDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬核算审批单服务
 */
public class ApproveBillService {

    /** 审批单模板的数据类型：发放明细 */
    public static final String DATA_TYPE_PAY_DETAIL = "2";

    private static final String TPL_ENTITY = "hsas_approvebilltpl";

    private ApproveBillService() {
    }

    /**
     * 模板是否为发放明细模板；a template reference that does not carry its fields is read from the store.
     */
    public static Boolean isPayDetail(DynamicObject approveBillTpl) {
        DynamicObject tpl = loadTpl(approveBillTpl, "datatype");
        // An unknown or missing template gives false, never null, even though the return type is
        // Boolean.
        return tpl != null && DATA_TYPE_PAY_DETAIL.equals(tpl.getString("datatype"));
    }

    /**
     * 各模板是否为发放明细模板，按模板id
     */
    public static Map<Long, Boolean> isPayDetail(Set<Long> tplIds) {
        Map<Long, Boolean> result = new HashMap<>(tplIds.size());
        // Ids that match no template get no key, so looking them up in the result gives null, not
        // false.
        DynamicObject[] tpls = new SWCDataServiceHelper(TPL_ENTITY).query("id,datatype", new QFilter[] {new QFilter("id", "in", tplIds)});
        for (DynamicObject tpl : tpls) {
            result.put(tpl.getLong("id"), DATA_TYPE_PAY_DETAIL.equals(tpl.getString("datatype")));
        }
        return result;
    }

    /**
     * 模板是否为停缓发审批模板
     */
    public static boolean getApproveBillTplIsOnHold(DynamicObject approveBillTpl) {
        DynamicObject tpl = loadTpl(approveBillTpl, "isonhold");
        // As in isPayDetail, a null or unloadable template counts as not an on-hold template.
        return tpl != null && tpl.getBoolean("isonhold");
    }

    private static DynamicObject loadTpl(DynamicObject tpl, String property) {
        // A null template is returned as is. A template that already carries the property is used
        // without a query.
        if (tpl == null || tpl.containsProperty(property)) {
            return tpl;
        }
        // Loads the whole template by its primary key. If none is found the result is null, which
        // both callers treat as false.
        return new SWCDataServiceHelper(TPL_ENTITY).queryOne(tpl.getPkValue());
    }

    /**
     * 查询计算结果表中尚未归属审批单的核算结果分摊
     */
    public static ApproveBillAccountDTO getItemInfoInCalTable(Set<Long> calTableIds) {
        ApproveBillAccountDTO dto = new ApproveBillAccountDTO();
        QFilter filter = new QFilter("caltableid", "in", calTableIds);
        // Only accounts not yet tied to any approval bill are collected, so accounts already
        // claimed by another bill are left out.
        filter.and(new QFilter("approvebill", "is null", null));
        DynamicObject[] accounts = new SWCDataServiceHelper("hsas_itemaccount").query("id", new QFilter[] {filter});
        List<Long> ids = new ArrayList<>(accounts.length);
        for (DynamicObject account : accounts) {
            ids.add(account.getLong("id"));
        }
        dto.setItemAccountIds(ids);
        return dto;
    }

    /**
     * 核算结果分摊归属审批单
     */
    public static void updateItemAccountDy(ApproveBillAccountDTO dto) {
        // getItemAccountIds must not return null; an empty list makes this a no-op.
        if (dto == null || dto.getItemAccountIds().isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_itemaccount");
        DynamicObject[] accounts = helper.query("id,approvebill", new QFilter[] {new QFilter("id", "in", dto.getItemAccountIds())});
        for (DynamicObject account : accounts) {
            // Every matched account is pointed at the DTO's bill id, replacing any earlier link.
            account.set("approvebill", dto.getApproveBillId());
        }
        helper.update(accounts);
    }

    /**
     * 保存页面调整后的核算结果分摊金额；nothing is saved when no adjustment was cached.
     */
    public static void saveAdjustedItemAccountDy(ApproveBillAccountDTO dto) {
        if (dto == null || dto.getAdjustAmounts().isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_itemaccount");
        // Only ids that are keys of the adjustment map are queried, so each loaded account has an
        // entry.
        DynamicObject[] accounts = helper.query("id,adjustamount", new QFilter[] {new QFilter("id", "in", dto.getAdjustAmounts().keySet())});
        for (DynamicObject account : accounts) {
            BigDecimal amount = dto.getAdjustAmounts().get(account.getLong("id"));
            // The cached amount overwrites the stored one even when the map holds null for that
            // id.
            account.set("adjustamount", amount);
        }
        helper.update(accounts);
    }

    /**
     * 核算人员未废弃的发放明细关联审批单；a bill id of 0 unlinks them.
     */
    public static void updatePayDetail(Long approveBillId, List<Long> calPersonIds) {
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIds);
        // Only details whose abandonedstatus is false are relinked; abandoned ones keep their
        // current bill.
        filter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        DynamicObject[] payDetails = helper.query("id,approvebill", new QFilter[] {filter});
        for (DynamicObject payDetail : payDetails) {
            payDetail.set("approvebill", approveBillId);
        }
        helper.update(payDetails);
    }

    public static DynamicObject[] getApproveBillList(List<Long> approveBillIds, SWCDataServiceHelper helper) {
        // The caller passes the helper, so it decides which bill entity is read; the
        // calentryentity fields give each bill's calculation persons and tables.
        return helper.query("id,billno,billstatus,calentryentity.calpersonid,calentryentity.caltableid",
                new QFilter[] {new QFilter("id", "in", approveBillIds)});
    }

    public static DynamicObject[] getCalPersonList(List<Long> calPersonIds) {
        // Reads only the status fields of the calculation persons, in no given order.
        return new SWCDataServiceHelper("hsas_calperson").query("id,calstatus,paystatus,salarystatus,onholdstatus",
                new QFilter[] {new QFilter("id", "in", calPersonIds)});
    }
}
