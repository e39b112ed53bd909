// Stand-in for the platform layer: a rule group of a payroll scene, as its group content JSON holds it.
package kd.swc.hsbp.common.vo;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class SceneGroupVO {

    private LocaleString name;

    private List<SceneRuleVO> rules;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public List<SceneRuleVO> getRules() {
        return rules;
    }

    public void setRules(List<SceneRuleVO> rules) {
        this.rules = rules;
    }
}
