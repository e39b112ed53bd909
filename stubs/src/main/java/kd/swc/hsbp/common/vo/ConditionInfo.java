// Stand-in for the platform layer: one condition of a rule, as the rule content's JSON holds it.
package kd.swc.hsbp.common.vo;

public class ConditionInfo {

    private String param;

    private String displayParam;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getDisplayParam() {
        return displayParam;
    }

    public void setDisplayParam(String displayParam) {
        this.displayParam = displayParam;
    }
}
