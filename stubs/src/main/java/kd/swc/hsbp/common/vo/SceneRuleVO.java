// Stand-in for the platform layer: one filter row of a payroll scene's rule group.
package kd.swc.hsbp.common.vo;

import java.util.List;

public class SceneRuleVO {

    private String attachcondition;

    private List<Long> bizItems;

    public String getAttachcondition() {
        return attachcondition;
    }

    public void setAttachcondition(String attachcondition) {
        this.attachcondition = attachcondition;
    }

    public List<Long> getBizItems() {
        return bizItems;
    }

    public void setBizItems(List<Long> bizItems) {
        this.bizItems = bizItems;
    }
}
