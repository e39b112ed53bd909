// Stand-in for the platform layer: the answer of a time-axis version operation.
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {

    private T data;

    private String errorMessage;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
