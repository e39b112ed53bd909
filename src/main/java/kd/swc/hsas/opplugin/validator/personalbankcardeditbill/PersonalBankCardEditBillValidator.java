package kd.swc.hsas.opplugin.validator.personalbankcardeditbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 个人银行卡变更单校验：要有变更信息，变更类型的单据要选银行卡；驳回和废弃不校验
 */
public class PersonalBankCardEditBillValidator extends AbstractValidator {

    /** 编辑类型：新增 */
    private static final String EDIT_TYPE_ADD = "0";

    @Override
    public void validate() {
        // Rejecting or discarding skips every check, so an incomplete bill can still be turned
        // down or dropped.
        if (SWCStringUtils.equals("wfauditnotpass", getOperateKey()) || SWCStringUtils.equals("discard", getOperateKey())) {
            return;
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            if (entries.isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写银行卡变更信息。", "PersonalBankCardEditBillValidator_0",
                    "swc-hsas-opplugin"));
                continue;
            }
            // Only the first entry is checked; later entries are ignored.
            DynamicObject entry = entries.get(0);
            // Add bills need no existing card. Any other edit type, a null one included, needs a
            // card on the first entry, where id 0 means none.
            if (!EDIT_TYPE_ADD.equals(bill.getString("edittype")) && entry.getLong("perbankcard.id") == 0L) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择要变更的银行卡。", "PersonalBankCardEditBillValidator_1",
                    "swc-hsas-opplugin"));
            }
        }
    }
}
