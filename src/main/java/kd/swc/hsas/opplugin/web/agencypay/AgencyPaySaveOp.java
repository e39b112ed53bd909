/*
 * Saving pay-agency bills writes the bill link back onto pay details and then refreshes the
 * calculation table. Inside the transaction it builds a detail-id to bill-id map from the bills'
 * entries. It then queries every hsas_paydetail row that is either already linked to one of these
 * bills or named in their entries. Each row's agencypaybill and agencypaystate are set from the
 * map, and the rows are saved in one update. The collected calpersonid values then go to
 * AgencyPayWriteBackService. An operation variable can switch the whole write-back off.
 */
package kd.swc.hsas.opplugin.web.agencypay;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.opplugin.validator.agencypay.AgencyPaySaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class AgencyPaySaveOp extends AbstractOperationServicePlugIn {

    private Log log = LogFactory.getLog(AgencyPaySaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.paydetail");
        fieldKeys.add("payrollgrp.id");
        fieldKeys.add("org.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AgencyPaySaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        // If "iswriteback" is absent or empty, the write-back runs. Otherwise Boolean.parseBoolean
        // decides: "true" in any letter case proceeds, while "false", "no" or any other text skips
        // the write-back.
        String isWriteBackStr = variables.get("iswriteback");
        if (SWCStringUtils.isNotEmpty(isWriteBackStr)) {
            boolean isWriteBack = Boolean.parseBoolean(isWriteBackStr);
            if (!isWriteBack) {
                log.info("本次保存代发单不会反写");
                return;
            }
        }
        // 往明细和核算大表反写数据
        log.info("本次保存代发单将会执行反写代码块，去反写核算任务和核算列表");
        log.info("开始反写时间：{}", new Date());
        DynamicObject[] entities = args.getDataEntities();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObjectCollection updateCols = new DynamicObjectCollection();
        Set<Long> billIds = Sets.newHashSetWithExpectedSize(16);
        // 代发和对应明细的映射
        Map<Long, Long> detailBillIdMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject entity : entities) {
            DynamicObjectCollection ents = entity.getDynamicObjectCollection("entryentity");
            long billId = entity.getLong("id");
            // If one detail id appears in entries of two bills in this batch, the bill later in
            // the array overwrites the earlier one in the map.
            getPayDetailBillMap(ents, billId, detailBillIdMap);
            billIds.add(billId);
        }
        DynamicObjectCollection allPaydetails = new DynamicObjectCollection();
        // 核算大表id集合
        Set<Long> calPersonIdSet = Sets.newHashSetWithExpectedSize(16);

        // Querying by both bill id and detail id picks up details that were added in this save and
        // details the bill held before whose entries were removed.
        queryPayDetail(allPaydetails, calPersonIdSet, billIds, detailBillIdMap.keySet());
        for (DynamicObject paydetail : allPaydetails) {
            long paydetailId = paydetail.getLong("id");
            Long billId = detailBillIdMap.get(paydetailId);
            // A null bill id means the row was linked to one of these bills but no longer sits in
            // any entry, so the link is cleared with 0L and NOT_GENERATE. For example, a bill that
            // held details 11 and 12 and now lists only 11 re-links 11 and releases 12.
            if (billId != null) {
                paydetail.set("agencypaybill", billId);
                paydetail.set("agencypaystate", AgencyPayStateEnum.GENERATED.getCode());
            } else {
                paydetail.set("agencypaybill", 0L);
                paydetail.set("agencypaystate", AgencyPayStateEnum.NOT_GENERATE.getCode());
            }
            updateCols.add(paydetail);
        }
        DynamicObject[] payDetailArray = new DynamicObject[updateCols.size()];
        payDetailArray = updateCols.toArray(payDetailArray);
        log.info("1、反写明细开始时间：{}", new Date());
        helper.update(payDetailArray);
        log.info("1、反写明细完成时间：{}", new Date());
        // 更新核算表
        log.info("2、反写核算大表开始时间：{}", new Date());
        // calPersonIdSet also holds the calpersonid of released details, so their
        // calculation-table rows are refreshed too.
        updateCaltablePaystate(calPersonIdSet);
        log.info("2、反写核算大表完成时间：{}", new Date());
        log.info("完成反写时间：{}", new Date());
    }

    /**
     * 更新核算大表
     *
     * @param calPersonIdSet
     */
    private void updateCaltablePaystate(Set<Long> calPersonIdSet) {
        AgencyPayWriteBackService writeBackService = new AgencyPayWriteBackService();
        writeBackService.updateCaltablePayState(calPersonIdSet);
    }

    private void queryPayDetail(DynamicObjectCollection allPaydetails, Set<Long> calPersonIdSet, Set<Long> billIds, Set<Long> allDetailIds) {
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("agencypaybill.id", "in", billIds);
        filter.or("id", "in", allDetailIds);
        QFilter[] filters = {filter};
        String selectProperties = "id,agencypaybill,agencypaystate,calpersonid";

        DynamicObject[] cols = detailHelper.query(selectProperties, filters);
        for (DynamicObject col : cols) {
            calPersonIdSet.add(col.getLong("calpersonid"));
            allPaydetails.add(col);
        }
    }

    /**
     * Fills the caller's map in place, keyed by each entry's paydetail id, with every entry of one
     * bill mapping to that bill's id.
     */
    private void getPayDetailBillMap(DynamicObjectCollection ents, Long billId, Map<Long, Long> detailBillIdMap) {
        for (DynamicObject ent : ents) {
            long paydetailId = ent.getLong("paydetail.id");
            detailBillIdMap.put(paydetailId, billId);
        }
    }
}
