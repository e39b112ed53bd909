/*
 * Submitting pay-agency bills sets their statuses and pushes the bill data into related records.
 * After the operation transaction it sets auditstatus and billstatus to "B" on each bill and saves
 * the bills through hsas_agencypaybill. It then gives the entries' detail ids to
 * submitCasWriteBackDetail and their calpersonid values to updateCaltablePayState on
 * AgencyPayWriteBackService.
 */
package kd.swc.hsas.opplugin.web.agencypay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.opplugin.validator.agencypay.AgencyPaySubmitValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class AgencyPaySubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.paydetail");
        // auditstatus and billstatus are loaded because afterExecuteOperationTransaction writes
        // them and saves the bills.
        fieldKeys.add("auditstatus");
        fieldKeys.add("billstatus");
        fieldKeys.add("payrollgrp.id");
        fieldKeys.add("org.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AgencyPaySubmitValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        this.getOption().setVariableValue("pushandsave_showfailrow", "true");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // Sets sized by bill count drop duplicates, so a detail or calpersonid referenced by
        // several entries is passed only once.
        Set<Long> detailIds = new HashSet<>(dataEntities.length);
        Set<Long> calPersonIdSet = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("auditstatus", "B");
            dataEntity.set("billstatus", "B");
            // 收集代发明细的id集合
            detailIds.addAll(getDetailIds(dataEntity));
            // 收集核算大表的id集合
            calPersonIdSet.addAll(getCalPersonIds(dataEntity));
        }
        // 更新代发单
        new SWCDataServiceHelper("hsas_agencypaybill").update(dataEntities);
        // 更新核算表和写入代发去向
        updateAndWriteBack(detailIds, calPersonIdSet);
    }

    private Set<Long> getCalPersonIds(DynamicObject dataEntity) {
        DynamicObjectCollection ents = dataEntity.getDynamicObjectCollection("entryentity");
        Set<Long> calPersonIdSet = new HashSet<>(ents.size());
        for (DynamicObject ent : ents) {
            // calpersonid is read through the entry's paydetail reference, so a calculation row
            // shared by several details appears once in the set.
            calPersonIdSet.add(ent.getLong("paydetail.calpersonid"));
        }
        return calPersonIdSet;
    }

    private List<Long> getDetailIds(DynamicObject dataEntity) {
        DynamicObjectCollection ents = dataEntity.getDynamicObjectCollection("entryentity");
        List<Long> ids = new ArrayList<>(ents.size());
        for (DynamicObject ent : ents) {
            // Returns a list, so duplicates are kept here and removed when addAll puts them into
            // the caller's set.
            ids.add(ent.getLong("paydetail.id"));
        }
        return ids;
    }

    private void updateAndWriteBack(Set<Long> detailIds, Set<Long> calPersonIdSet) {
        AgencyPayWriteBackService service = new AgencyPayWriteBackService();
        // 更新代发信息到计薪结果
        service.submitCasWriteBackDetail(detailIds);
        // 更新核算表生成状态
        service.updateCaltablePayState(calPersonIdSet);
    }
}
