// Stand-in for the host platform: what an operation gives back.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {

    private boolean success = true;

    private String message;

    private final List<IOperateInfo> errors = new ArrayList<>();

    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** Whether the client shows the result's message; nothing here shows it. */
    public void setShowMessage(boolean showMessage) {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void addErrorInfo(ValidationErrorInfo info) {
        errors.add(info);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
