package kd.swc.hsas.opplugin.validator.salaryfile;

/**
 * 自定义薪资业务保存校验：薪资档案人员及任职状态的通用校验
 */
public class CommonSaveValidator extends SalaryFileCommonValidator {
}
