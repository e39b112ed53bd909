// Stand-in for the platform layer: a rule's content, its list of conditions, as JSON holds it.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.List;

public class RuleConditionInfo {

    private List<ConditionInfo> conditionList = new ArrayList<>();

    public List<ConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }
}
