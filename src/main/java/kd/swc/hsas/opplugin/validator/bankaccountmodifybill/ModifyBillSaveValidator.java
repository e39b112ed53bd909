/*
 * Validates each bank-card change bill on save. The bill must have at least one entry row, and
 * every row needs a change reason. Each pay detail linked to a different bill must still be among
 * the details the helper reports as usable. When a bizKey option is present and the status is
 * neither "A" nor "G", every row also needs a corrected card that differs from the original.
 * Errors are attached to the bill with one-based row numbers.
 */
package kd.swc.hsas.opplugin.validator.bankaccountmodifybill;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEvent;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 银行卡变更表单校验器
 */
public class ModifyBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkData(dataEntity);
        }
    }

    private void checkData(ExtendedDataEntity dataEntity) {
        DynamicObject billData = dataEntity.getDataEntity();
        DynamicObjectCollection collection = billData.getDynamicObjectCollection("entryentity");
        // 非空校验
        if (collection.isEmpty()) {
            addErrorMessage(dataEntity,
                ResManager.loadKDString("请至少添加一条银行卡信息变更数据。", "ModifyBillSaveValidator_0", "swc-hsas-opplugin"));
            // Returning here means an empty bill gets only this one message and no pay-detail
            // query is made.
            return;
        }
        // 必填校验
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject entry = collection.get(i);
            long acctmodifyreasonId = entry.getLong("acctmodifyreason.id");
            if (acctmodifyreasonId == 0L) {
                addErrorMessage(dataEntity, String.format(Locale.ROOT,
                    ResManager.loadKDString("第%s行：请先填写变更原因。", "ModifyBillSaveValidator_3", "swc-hsas-opplugin"), i + 1));
            }
        }

        // 已经在其他单据中存在的明细，不允许被选择
        Map<Long, Integer> paydetailIdIndexMap = Maps.newHashMapWithExpectedSize(16);
        Set<Long> paydetailIds = Sets.newHashSetWithExpectedSize(16);

        // Only rows whose pay detail's linked bill id differs from this bill's id go into the
        // availability check below.
        long billId = billData.getLong("id");

        for (int i = 0; i < collection.size(); i++) {
            DynamicObject entry = collection.get(i);
            long paydetailId = entry.getLong("paydetail.id");
            long modifyBillId = entry.getLong("paydetail.acctmodifybill.id");
            if (modifyBillId != billId) {
                // If one pay detail appears on two rows, the map keeps the later row index, so the
                // error names only that row.
                paydetailIdIndexMap.put(paydetailId, i);
                paydetailIds.add(paydetailId);
            }
        }

        // The helper's filter event is passed into the query, which decides which of the collected
        // ids count as usable.
        BankAccountModifyFilterEvent filterEvent = BankAccountModifyHelper.beforeBankAccountModifyFilterEvent();
        // 获取可用的发放明细数据
        DynamicObject[] validPayDetails = BankAccountModifyHelper.queryValidPkIdList(paydetailIds, filterEvent);

        // 把可用的发放明细移除
        for (DynamicObject validPayDetail : validPayDetails) {
            long paydetailId = validPayDetail.getLong("id");
            paydetailIds.remove(paydetailId);
        }

        // 提示界面中选择的不可用数据
        for (Long paydetailId : paydetailIds) {
            // The index is never null, because every id left in paydetailIds was put into the map
            // in the same loop.
            Integer index = paydetailIdIndexMap.get(paydetailId);
            addErrorMessage(dataEntity, ResManager.loadKDString(
                "第%s行：选中数据已在付款流程中或已进行停缓发或已在进行银行卡变更或已废弃或不需要银行卡信息，无法变更银行卡。",
                "ModifyBillSaveValidator_4", "swc-hsas-opplugin", index + 1));
        }
        String billStatus = billData.getString("billstatus");
        // Without a bizKey option value the card-correction checks below are skipped, whatever the
        // bill status.
        String bizKey = this.getOption().getVariableValue("bizKey", null);
        if (SWCStringUtils.isEmpty(bizKey)) {
            return;
        }
        // 单据状态不为A、G时校验更正后的银行卡信息
        if (!"A".equals(billStatus)
            && !"G".equals(billStatus)) {
            // Both checks can fire on one row: when the original card id is also 0, an unset
            // corrected card yields both the missing-correction and the unchanged-card message.
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject entry = collection.get(i);
                long perBankCardId = entry.getLong("perbankcard.id");
                long modifyPerBankCardId = entry.getLong("modifyperbankcard.id");
                if (modifyPerBankCardId == 0) {
                    addErrorMessage(dataEntity, String.format(Locale.ROOT,
                        ResManager.loadKDString("第%s行：请先更正银行卡信息。", "ModifyBillSaveValidator_1", "swc-hsas-opplugin"),
                        i + 1));
                }
                if (modifyPerBankCardId == perBankCardId) {
                    addErrorMessage(dataEntity, ResManager.loadKDString(
                        "第%s行：变更后银行卡信息与变更前一致，更正结果无效，请调整。", "ModifyBillSaveValidator_2", "swc-hsas-opplugin", i + 1));
                }
            }
        }
    }

}
