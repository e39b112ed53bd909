/*
 * Voids the bank payout of pay detail records that were exported to the bank but are neither paid
 * nor abandoned. onPreparePropertys loads the fields the later steps use, and
 * beforeExecuteOperationTransaction drops every record that fails canInvalidateBankOffer.
 * beginOperationTransaction then acts only when the caller passes an invalidReason option
 * variable. In that case each record is marked invalided, gets the reason with a timestamp added
 * before any earlier reason, and takes its pay state from the matching agency pay bill entry. The
 * records are saved in one batch, and the pay state is then written back to the calculation
 * results of their calculation persons.
 */
package kd.swc.hsas.opplugin.web.bankoffer;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.business.agencypay.AgencyPayWriteBackService;
import kd.swc.hsas.business.agencypay.payresult.AgentPayResultWriteBackHelper;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 发薪明细银行代发作废
 */
public class PaydetailBankOfferInvalidOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every property read or set later (status fields, reason, calculation person, payout log
        // and agency bill reference) must be listed here so it is loaded on the records passed to
        // the operation.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("paystate");
        fieldKeys.add("bankofferstatus");//银行代发状态
        fieldKeys.add("abandonedstatus");//弃账状态
        fieldKeys.add("bankofferfailureres");//银行作废原因
        fieldKeys.add("caltableid");//核算结果表
        fieldKeys.add("calpersonid");//核算人员表
        fieldKeys.add("bankofferlog");//银行代发文件
        fieldKeys.add("agencypaybill");//代发单
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 符合条件的单
        List<ExtendedDataEntity> passDataEntitys = new ArrayList<>();
        // Each record that passed the earlier validators is filtered again by the business rule in
        // canInvalidateBankOffer.
        for (ExtendedDataEntity dataEntity : e.getValidExtDataEntities()) {
            if (canInvalidateBankOffer(dataEntity)) {
                passDataEntitys.add(dataEntity);
            }
        }
        // The valid list is cleared and refilled so rejected records drop out without an error; if
        // none pass, the whole operation is cancelled.
        e.getValidExtDataEntities().clear();
        if (passDataEntitys.isEmpty()) {
            e.cancel = true;
        } else {
            e.getValidExtDataEntities().addAll(passDataEntitys);
        }
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        OperateOption option = getOption();

        Map<String, String> variables = option.getVariables();
        Set<Long> calPersonIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Set<Long> payDetailLogIds = Sets.newHashSetWithExpectedSize(dataEntities.length);

        // 拿到代发单
        Set<Long> agencyIds = Arrays.stream(dataEntities).map(obj -> obj.getLong("agencypaybill.id")).collect(Collectors.toSet());
        // The map is keyed by pay detail id, so each record can find its own agency bill entry
        // below.
        Map<Long, DynamicObject> detailIdAndAgencyEntryMap = queryAgencyByBillIds(agencyIds);
        // queryAgencyByBillIds returns null when the query yields nothing, and an empty map keeps
        // the lookups in the loop from failing.
        if (detailIdAndAgencyEntryMap == null) {
            detailIdAndAgencyEntryMap = new HashMap<>(0);
        }

        // 从页面参数拿到作废原因
        String invalidReason = variables.get("invalidReason");
        // 有选择作废原因
        if (SWCStringUtils.isNotEmpty(invalidReason)) {
            // Only reached when a non-empty reason was supplied; without one, this transaction
            // changes no record and writes nothing back.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            // The reason gets a space and the current formatted time once, and every record shares
            // it. For example, reason "R" with an existing reason "Old" is stored as "R <time>;
            // Old", with the newest entry first.
            invalidReason += " ";
            invalidReason += SWCDateTimeUtils.format(new Date());
            for (DynamicObject dynamicObject : dataEntities) {
                String objInvalidReason = dynamicObject.getString("bankofferfailureres");
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(invalidReason);
                if (SWCStringUtils.isNotEmpty(objInvalidReason)) {
                    stringBuilder.append("; ");
                    stringBuilder.append(objInvalidReason);
                }
                String invalidAllReason = stringBuilder.toString();
                // The status is set to invalided, so the records no longer pass
                // canInvalidateBankOffer on a later run.
                dynamicObject.set("bankofferstatus", BankOfferEnum.INVALIDED.getCode());
                dynamicObject.set("bankofferfailureres", invalidAllReason);
                Long calPkid = dynamicObject.getLong("calpersonid");
                long id = dynamicObject.getLong("bankofferlog.id");
                calPersonIds.add(calPkid);
                payDetailLogIds.add(id);
                // 找到对应的代发单分录时，按分录的支付状态回写发薪明细的支付状态
                DynamicObject agencyDyn = detailIdAndAgencyEntryMap.get(dynamicObject.getLong("id"));
                // Records without an agency bill entry keep their current pay state.
                if (agencyDyn != null) {
                    dynamicObject.set("paystate", AgentPayResultWriteBackHelper.getDetailPayState(agencyDyn.getString("paystate")));
                }
            }
            // All changed records are saved in one update after the loop, before the write-back
            // reads their state.
            helper.update(dataEntities);
            // 根据核算人员id 反写 核算结果的支付状态
            AgencyPayWriteBackService service = new AgencyPayWriteBackService();
            // The calculation-result write-back runs after the pay details are saved, for every
            // calculation person collected in the loop.
            service.updateCaltablePayState(calPersonIds);
        }
    }


    /**
     * Builds a map from pay detail id to the agency bill entry row that references it, across all
     * given bills; if two entries point to the same pay detail, the one read last wins.
     */
    private Map<Long, DynamicObject> queryAgencyByBillIds(Set<Long> agencyIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsas_agencypaybill");
        String select = "id,entryentity,entryentity.paydetail,entryentity.paystate";
        QFilter filter = new QFilter("id", "in", agencyIds);
        // Only the bill id and the entry fields needed for the lookup and pay state are selected.
        DynamicObject[] query = serviceHelper.query(select, new QFilter[]{filter});
        if (query == null) {
            return null;
        }
        Map<Long, DynamicObject> detailIdAndAgencyEntryMap = Maps.newHashMapWithExpectedSize(agencyIds.size());
        for (DynamicObject agencyDyn : query) {
            DynamicObjectCollection entry = agencyDyn.getDynamicObjectCollection("entryentity");
            // 一个代发单有多条分录的情况
            entry.stream().forEach(obj -> {
                // 以发薪明细id为键
                detailIdAndAgencyEntryMap.put(obj.getLong("paydetail.id"), obj);
            });
        }
        return detailIdAndAgencyEntryMap;
    }

    /**
     * A record qualifies only when all three hold: its pay state is not paid, its bank payout
     * status is exported, and it is not abandoned.
     */
    private boolean canInvalidateBankOffer(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String payState = dynamicObject.getString("paystate");
        String bankOfferStatus = dynamicObject.getString("bankofferstatus");
        Boolean abandonedStatus = dynamicObject.getBoolean("abandonedstatus");
        return !PayStateEnum.PAID.getCode().equals(payState)
                && BankOfferEnum.EXPORTED.getCode().equals(bankOfferStatus)
                && !abandonedStatus;
    }
}
