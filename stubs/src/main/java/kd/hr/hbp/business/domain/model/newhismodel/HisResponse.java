// Stand-in for the platform layer: the answer of a time-axis version operation.
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {

    private String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
