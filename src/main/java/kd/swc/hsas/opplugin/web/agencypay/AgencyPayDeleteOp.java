/*
 * Deleting pay-agency bills releases or re-points the pay details they held. Inside the
 * transaction it queries the hsas_paydetail rows linked to the bills being deleted. It then looks
 * for other bills, outside the deleted set, whose entries reference the same details. Each detail
 * is re-linked to the last such bill in createtime order, with state GENERATED and a pay state
 * derived from that entry; if none exists, the link is cleared with NOT_GENERATE. The details are
 * saved in one update, then the collected calpersonid values go to AgencyPayWriteBackService to
 * refresh the calculation table.
 */
package kd.swc.hsas.opplugin.web.agencypay;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackHelper;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 代发单删除插件
 */
public class AgencyPayDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // 属性准备事件
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("entryentity.paydetail");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] entities = args.getDataEntities();
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        Set<Long> billIds = Sets.newHashSetWithExpectedSize(entities.length);
        Set<Long> calPersonIdSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject entity : entities) {
            long billId = entity.getLong("id");
            billIds.add(billId);
        }
        QFilter filter = new QFilter("agencypaybill", "in", billIds);
        QFilter[] filters = {filter};
        String selectProperties = "agencypaybill,agencypaystate,calpersonid,paystate";
        DynamicObject[] paydetails = detailHelper.query(selectProperties, filters);
        // A null result returns before any write, so neither the details nor the calculation table
        // are touched.
        if (paydetails == null) {
            // 代发单里没有明细为手工生成，无需更新
            return;
        }
        // 计算出来的所有明细id
        Set<Long> payDetailIds = Arrays.stream(paydetails).map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        // 查询代发单里是否有相同的明细，有说明明细被其他代发单重新生成，生成状态变为已生成
        Map<Long, DynamicObject> detailIdAndAgencyDynMap = getDetailIdAndAgencyDynMap(payDetailIds, billIds);
        // getDetailIdAndAgencyDynMap returns null when its query does; an empty map sends every
        // detail in the loop below to the clear-link branch.
        if (detailIdAndAgencyDynMap == null) {
            detailIdAndAgencyDynMap = new HashMap<>(0);
        }
        for (DynamicObject payDetail : paydetails) {
            long detailId = payDetail.getLong("id");
            DynamicObject agencyDyn = detailIdAndAgencyDynMap.get(detailId);
            // 若另外有代发单生成明细则更新，无需删除明细中的代发信息
            if (agencyDyn != null) {
                // The map holds entry rows, so getParent gives the bill that owns the entry, and
                // that bill becomes the detail's agencypaybill.
                payDetail.set("agencypaybill", agencyDyn.getParent());
                payDetail.set("agencypaystate", AgencyPayStateEnum.GENERATED.getCode());
                payDetail.set("paystate", AgentPayResultWriteBackHelper.getDetailPayState(agencyDyn.getString("paystate")));
            } else {
                // 0L drops the link to the bill being deleted.
                payDetail.set("agencypaybill", 0L);
                payDetail.set("agencypaystate", AgencyPayStateEnum.NOT_GENERATE.getCode());
            }
            // 更新计算id集合，用于更新核算大表
            calPersonIdSet.add(payDetail.getLong("calpersonid"));
        }
        detailHelper.update(paydetails);
        // 更新核算大表
        updateCaltablePaystate(calPersonIdSet);
    }

    private Map<Long, DynamicObject> getDetailIdAndAgencyDynMap(Set<Long> payDetailIds, Set<Long> agencyBillIds) {
        SWCDataServiceHelper agencyHelper = new SWCDataServiceHelper("hsas_agencypaybill");
        QFilter filter = new QFilter("entryentity.paydetail.id", "in", payDetailIds);
        // Excluding the bills being deleted keeps a detail from being matched back to the very
        // bill that is going away.
        filter.and("id", "not in", agencyBillIds);
        // Results are ordered by createtime, and later puts overwrite earlier ones. So a detail
        // found on two bills maps to the entry of the one that comes later in that order. Entries
        // of matched bills that hold other details are also put into the map, but they are never
        // looked up.
        DynamicObject[] agencyQuery = agencyHelper.query("entryentity.paydetail,entryentity.paystate,id,createtime",
            new QFilter[] {filter}, "createtime");
        if (agencyQuery == null) {
            return null;
        }
        Map<Long, DynamicObject> detailIdAndAgencyDynMap = Maps.newHashMapWithExpectedSize(payDetailIds.size());
        for (DynamicObject agencyDyn : agencyQuery) {
            DynamicObjectCollection agencyEntry = agencyDyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : agencyEntry) {
                detailIdAndAgencyDynMap.put(entry.getLong("paydetail.id"), entry);
            }
        }
        return detailIdAndAgencyDynMap;
    }

    /**
     * 更新核算表
     *
     * @param calPersonIdSet
     */
    private void updateCaltablePaystate(Set<Long> calPersonIdSet) {
        AgencyPayWriteBackService writeBackService = new AgencyPayWriteBackService();
        writeBackService.updateCaltablePayState(calPersonIdSet);
    }

}
