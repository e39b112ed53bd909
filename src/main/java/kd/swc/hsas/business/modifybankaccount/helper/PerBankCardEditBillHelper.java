/*
 * Saves personal bank card change bills in one batch through the data service for the
 * hsas_perbceditbill entity.
 */
package kd.swc.hsas.business.modifybankaccount.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 个人银行卡变更单工具类
 */
public final class PerBankCardEditBillHelper {

    private PerBankCardEditBillHelper() {
    }

    /**
     * 保存个人银行卡变更单
     */
    public static void savePersonalBankCardEditBill(DynamicObject[] bills) {
        new SWCDataServiceHelper("hsas_perbceditbill").save(bills);
    }
}
