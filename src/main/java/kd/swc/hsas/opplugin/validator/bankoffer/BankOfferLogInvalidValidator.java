/*
 * Rejects the invalidate operation on bank offer generation records unless the current user
 * created the record and it is not already invalid. The user id is read once from the request
 * context, and each record is then checked on its own. Ownership is checked before the invalid
 * flag, so a record failing both checks reports only the ownership error.
 */
package kd.swc.hsas.opplugin.validator.bankoffer;

import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 银行报盘生成结果记录 单据 报盘失效 校验器
 */
public class BankOfferLogInvalidValidator extends AbstractValidator {

    @Override
    public void validate() {

        String userId = RequestContext.get().getUserId();

        ExtendedDataEntity[] entities = this.getDataEntities();
        for (ExtendedDataEntity entity : entities) {
            this.checkDataIsInvalid(entity, userId);
        }
    }

    private void checkDataIsInvalid(ExtendedDataEntity entity, String userId) {
        DynamicObject dataEntity = entity.getDataEntity();
        boolean isFailure = dataEntity.getBoolean("isfailure"); // 是否失效
        String number = dataEntity.getString("number"); // 编号
        String creator = dataEntity.getString("creator.id");
        // A record with no creator yields null here, which never equals the user id, so it is
        // rejected as not owned.
        if (!userId.equals(creator)) {
            String errorMsg = ResManager.loadKDString("%s: 不允许对非本人操作的报盘记录进行报盘失效。",
                "BankOfferLogInvalidValidator_1", "swc-hsas-opplugin", new Object[0]);
            // The record number fills the single %s placeholder of the localized text; Locale.ROOT
            // keeps the formatting independent of the user's locale.
            errorMsg = String.format(Locale.ROOT, errorMsg, number);
            this.addErrorMessage(entity, errorMsg);
        } else if (isFailure) {
            String errorMsg = ResManager.loadKDString("%s: 报盘记录已失效，无需重复操作。",
                "BankOfferLogInvalidValidator_0", "swc-hsas-opplugin", new Object[0]);
            errorMsg = String.format(Locale.ROOT, errorMsg, number);
            this.addErrorMessage(entity, errorMsg);
        }
    }

}
