/*
 * Allows a bank offer result to be recorded only on records the current user created. Each
 * record's creator id is compared with the request user id, and each mismatch adds one error that
 * names the record's number.
 */
package kd.swc.hsas.opplugin.validator.bankoffer;

import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 银行报盘生成结果记录 结果记录校验器
 */
public class BankOfferResultRecordValidator extends AbstractValidator {


    @Override
    public void validate() {
        String userId = RequestContext.get().getUserId();

        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity entity : entities) {
            this.checkCreatorIsSelf(entity, userId);
        }
    }

    private void checkCreatorIsSelf(ExtendedDataEntity entity, String userId) {
        DynamicObject dataEntity = entity.getDataEntity();

        String creator = dataEntity.getString("creator.id");
        String number = dataEntity.getString("number");

        // The comparison is string-based, so the creator id must be read as a string to match
        // getUserId; a null creator is always rejected.
        if (!userId.equals(creator)) {
            String errorMsg = ResManager.loadKDString("%s: 不允许对非本人操作的银行报盘进行结果记录。",
                "BankOfferResultRecordValidator_0", "swc-hsas-opplugin", new Object[0]);
            errorMsg = String.format(Locale.ROOT, errorMsg, number);
            this.addErrorMessage(entity, errorMsg);
        }
    }

}
