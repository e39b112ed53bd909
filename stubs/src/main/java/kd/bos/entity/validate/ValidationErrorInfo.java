// Stand-in for the host platform: one error of an operation, tied to an entity's primary key.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo implements IOperateInfo {

    private Object pkValue;

    private String message;

    private String errorLevel = ErrorLevel.Error.toString();

    public ValidationErrorInfo() {
    }

    public ValidationErrorInfo(Object pkValue, String message, String errorLevel) {
        this.pkValue = pkValue;
        this.message = message;
        this.errorLevel = errorLevel;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }
}
