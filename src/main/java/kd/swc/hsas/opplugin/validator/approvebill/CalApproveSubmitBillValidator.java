/*
 * Performs no checks: validate is empty, so the submit operation passes this validator unchanged.
 */
package kd.swc.hsas.opplugin.validator.approvebill;

import kd.bos.entity.validate.AbstractValidator;

/**
 * @description <提交操作的校验器>
 */
public class CalApproveSubmitBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 若业务侧含有特殊业务规则则可以在validate方法实现接口的校验
    }
}
