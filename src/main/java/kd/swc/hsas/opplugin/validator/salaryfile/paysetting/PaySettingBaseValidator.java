/*
 * Base for three pay setting checks that form a chain in the fixed order required, amount
 * accuracy, rate. On each validate call an instance links, once, fresh instances of the checks
 * that follow its own class in that order. It then adds every message its validator method returns
 * as an error.
 */
package kd.swc.hsas.opplugin.validator.salaryfile.paysetting;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 薪资发放设置校验链的基类：必录、发放金额精度、发放比例依次校验，前一个校验通过才进入下一个
 */
public abstract class PaySettingBaseValidator extends AbstractValidator {

    private PaySettingBaseValidator nextValidator;

    /**
     * 校验一条薪资发放设置，返回错误信息；无错误时交给下一个校验器
     */
    abstract List<String> validator(DynamicObject paySetting);

    public PaySettingBaseValidator getNextValidator() {
        return nextValidator;
    }

    public PaySettingBaseValidator setNextValidator(PaySettingBaseValidator nextValidator) {
        this.nextValidator = nextValidator;
        return nextValidator;
    }

    @Override
    public void validate() {
        linkChain();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (String errMsg : validator(dataEntity.getDataEntity())) {
                addErrorMessage(dataEntity, errMsg);
            }
        }
    }

    /**
     * 从当前校验器起，按链上顺序接上其后的校验器
     */
    private void linkChain() {
        // A next validator that is already present, set by a caller or by an earlier call, is kept
        // and no chain is built.
        if (nextValidator != null) {
            return;
        }
        List<PaySettingBaseValidator> chain = Arrays.asList(new PaySettingRequiredValidator(),
            new PaySettingAmountAccuracyValidator(), new PaySettingRateValidator());
        PaySettingBaseValidator current = this;
        boolean after = false;
        for (PaySettingBaseValidator validator : chain) {
            if (after) {
                // setNextValidator returns its argument, so current walks forward: the accuracy
                // check links itself to a new rate check, and the rate check links nothing.
                current = current.setNextValidator(validator);
            }
            after = after || validator.getClass() == getClass();
        }
    }
}
