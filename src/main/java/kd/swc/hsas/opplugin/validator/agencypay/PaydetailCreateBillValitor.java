/*
 * Checks pay-detail records before an agency-pay bill is built from them. Each record goes through
 * an if/else chain in a fixed order and gets at most one fatal error, for the first rule it
 * breaks. The rules cover abandoned, stopped or on-hold records, then pay state, then a missing
 * cash-integration value, a missing required bank card, and an account-modification bill not in
 * status "E". Each message is built from the record's salary file number, and the bill number is
 * left off the message.
 */
package kd.swc.hsas.opplugin.validator.agencypay;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsas.common.enums.PaydetailCreateErrorEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 报盘单建单校验器
 */
public class PaydetailCreateBillValitor extends AbstractValidator {

    /**
     * Whatever value the caller passes, false is forwarded, so messages never get the bill number
     * prefix.
     */
    @Override
    public void setAddBillNoForContent(boolean addBillNoForContent) {
        // 提示内容不附加单据编号
        super.setAddBillNoForContent(false);
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            String paystate = dataEntity.getString("paystate");
            String agencypaystate = dataEntity.getString("agencypaystate");
            String bankOfferStatus = dataEntity.getString("bankofferstatus");
            String cashintergration = dataEntity.getString("paysubjecthis.cashintergration");
            String onHoldStatus = dataEntity.getString("onholdstatus");
            // 是否必填薪资卡 是否有个人卡
            boolean isNeedBankCard = dataEntity.getBoolean("ismustbankcard")
                    && dataEntity.getLong("perbankcard.id") == 0;
            boolean detailAbandonStatus = dataEntity.getBoolean("abandonedstatus");
            String salaryFileNumber = dataEntity.getString("salaryfilehis.number");
            String modifyBillStatus = dataEntity.getString("acctmodifybill.billstatus");
            // 依次校验：作废、停发/暂停、支付状态、现金集成、薪资卡、账户变更单状态
            if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.ABANDON.getCode()))
                    || detailAbandonStatus) {
                addFatalErrorMessage(extendedDataEntity, PaydetailCreateErrorEnum.ABANDON.getDescString(salaryFileNumber));
            } else if (SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()))
                    || SWCStringUtils.equals(onHoldStatus, String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()))) {
                addFatalErrorMessage(extendedDataEntity, PaydetailCreateErrorEnum.STOPPAY.getDescString(salaryFileNumber));
            } else if (!(SWCStringUtils.equals(paystate, PayStateEnum.UNPAY.getCode())
                    && SWCStringUtils.equals(agencypaystate, AgencyPayStateEnum.NOT_GENERATE.getCode())
                    && BankOfferEnum.getBankOfferArray().contains(bankOfferStatus))
                    && !(SWCStringUtils.equals(paystate, PayStateEnum.PAYFAIL.getCode()))) {
                addFatalErrorMessage(extendedDataEntity, PaydetailCreateErrorEnum.NOT_UNPAY.getDescString(salaryFileNumber));
            } else if (SWCStringUtils.isEmpty(cashintergration)) {
                addFatalErrorMessage(extendedDataEntity, PaydetailCreateErrorEnum.NO_CASHINTERGRATION.getDescString(salaryFileNumber));
            } else if (isNeedBankCard) {
                addFatalErrorMessage(extendedDataEntity, PaydetailCreateErrorEnum.NO_BANKCARD.getDescString(salaryFileNumber));
            } else if (SWCStringUtils.isNotEmpty(modifyBillStatus) && !"E".equals(modifyBillStatus)) {
                addFatalErrorMessage(extendedDataEntity, PaydetailCreateErrorEnum.ACCT_MODIFY.getDescString(salaryFileNumber));
            }
        }


    }
}
