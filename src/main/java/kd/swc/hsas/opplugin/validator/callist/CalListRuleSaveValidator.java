/*
 * Rejects saving a calculation-list rule whose conditions use fields that are not enabled for rule
 * use. It loads the enabled field configurations once for the whole batch and turns them into a
 * set of qualified keys. It then parses each entity's rule JSON and reports the display names of
 * conditions whose parameter is not in that set.
 */
package kd.swc.hsas.opplugin.validator.callist;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.vo.ConditionInfo;
import kd.swc.hsbp.common.vo.RuleConditionInfo;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 核算名单字段规则校验
 *
 */
public class CalListRuleSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        SWCDataServiceHelper fieldHelper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        QFilter filter = new QFilter("isusedbyrule", "=", Boolean.TRUE);
        DynamicObjectCollection configs = fieldHelper.queryOriginalCollection("name,number,type,isusedbyrule,perruleobj.number,perruleobj.name", new QFilter[] { filter });
        // Each key is the rule object's number, a dot, then the field number. For example, object
        // "A" with field "B" gives "A.B", and a condition's param must match this form exactly.
        Set<String> fieldNumbers = configs.stream().map(config -> config.getString("perruleobj.number") + '.' + config.getString("number")).collect(Collectors.toSet());

        for (ExtendedDataEntity dataEntity : dataEntities) {
            List<String> errFields = new ArrayList<>(10);
            String ruleContent = dataEntity.getDataEntity().getString("rulecontent");
            // The rulecontent text is mapped onto RuleConditionInfo. Its condition list supplies
            // param for matching and displayParam for the message.
            RuleConditionInfo ruleConditionInfo = JSON.parseObject(ruleContent, RuleConditionInfo.class);
            List<ConditionInfo> conditionList = ruleConditionInfo.getConditionList();
            for (ConditionInfo conditionInfo : conditionList) {
                if (!fieldNumbers.contains(conditionInfo.getParam())) {
                    errFields.add(conditionInfo.getDisplayParam());
                }
            }
            if (errFields.size() > 0) {
                String msg = "";
                // Only the first three names are shown: five bad fields a, b, c, d, e give
                // "a、b、c...", while exactly three give "a、b、c" with no ellipsis.
                if (errFields.size() > 3) {
                    msg = String.join("、", errFields.subList(0, 3));
                    msg = msg + "...";
                } else {
                    msg = String.join("、", errFields);
                }
                this.addFatalErrorMessage(dataEntity,
                        String.format(Locale.ROOT, ResManager.loadKDString("“%s”在“核算名单字段配置”中处于关闭状态，不可用于核算名单规则，请调整。", "CalListRuleSaveValidator_0",
                                "swc-hsas-opplugin", new Object[0]), msg));
            }
        }
    }

}
