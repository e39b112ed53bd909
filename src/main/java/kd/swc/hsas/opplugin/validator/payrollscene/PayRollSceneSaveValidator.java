/*
 * Checks payroll scene documents for the operation keys in a fixed set. For each document, the
 * scene service lists fields whose referenced base data fails its audit or enable check. Each
 * listed field that has a message in the error map becomes a fatal error. When the batch holds one
 * document and the operate option yields an isDetail variable, it also parses the rule groups
 * stored as JSON. It then requires at least one group, at least one rule per group, and business
 * items on rules whose attach condition is "1".
 */
package kd.swc.hsas.opplugin.validator.payrollscene;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsas.business.payrollscene.errorinfo.PayRollSceneErrorInfo;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.vo.SceneGroupVO;
import kd.swc.hsbp.common.vo.SceneRuleVO;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 工资核算场景保存校验器
 */
public class PayRollSceneSaveValidator extends SWCDataBaseValidator {

    /**
     * Operation keys that trigger validation; any other key returns before any document is
     * examined.
     */
    private static final Set<String> NEED_CHECK_OP_FIELDS = Sets.newHashSet("changesave", "save", "submit", "donothing_confirmchange", "auditconfirmchange", "confirmchangenoaudit");

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        OperateOption operateOption = this.getOption();
        if (!NEED_CHECK_OP_FIELDS.contains(this.getOperateKey())) {
            return;
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject payrollSceneInfo = dataEntity.getDataEntity();
            // 校验基础资料非审批中，未停用的字段
            Map<String, String> errMsgMap = PayRollSceneErrorInfo.getErrMsgMap();
            SWCPayRollSceneService swcPayRollSceneService = SWCPayRollSceneService.createInstance();
            List<String> errFields = swcPayRollSceneService.checkFieldsAuditAndEnable(payrollSceneInfo);
            for (String errField : errFields) {
                String errMsg = errMsgMap.get(errField);
                if (null != errMsg) {
                    addFatalErrorMessage(dataEntity, errMsg);
                }
            }

            //详情页面
            if (dataEntities.length == 1 && operateOption.tryGetVariableValue("isDetail", new RefObject(Boolean.TRUE.toString()))) {
                //校验是否有分组和分组中是否有一行数据
                String groupcontent = payrollSceneInfo.getString("groupcontent");
                // groupcontent holds a JSON array of groups, each with a localized name and a list
                // of rules.
                List<SceneGroupVO> sceneGroupVOS = JSON.parseObject(groupcontent, new TypeReference<List<SceneGroupVO>>() {
                });
                // Covers both an empty array and a null parse result.
                if (SWCListUtils.isEmpty(sceneGroupVOS)) {
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("规则分组不允许为空，请至少维护一组规则。", "PayRollSceneSaveValidator_0",
                            "swc-hsas-opplugin", new Object[0]));
                    // Ends the whole method, which only ends early here because this branch runs
                    // for a single-document batch.
                    return;
                }
                for (SceneGroupVO groupVO : sceneGroupVOS) {
                    List<SceneRuleVO> rules = groupVO.getRules();
                    if (SWCListUtils.isEmpty(rules)) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("规则分组“{0}”中，常用筛选不允许为空，请至少填写一行数据。", "PayRollSceneSaveValidator_1",
                                "swc-hsas-opplugin", new Object[]{groupVO.getName().getLocaleValue()}));
                        // A group with no rules has no rows to check, so the row loop is skipped
                        // and the next group is checked.
                        continue;
                    }
                    //校验行是否填写
                    for (int i = 0; i < rules.size(); i++) {
                        SceneRuleVO rule = rules.get(i);
                        // Only rules whose attach condition is "1" must list business items.
                        if ("1".equals(rule.getAttachcondition()) && SWCListUtils.isEmpty(rule.getBizItems())) {
                            // The row number is shown one-based, so the rule at list index 0 is
                            // reported as row 1.
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("规则分组“{0}”的核算名单筛选第{1}行业务项目不允许为空。",
                                    "PayRollSceneSaveValidator_2", "swc-hsas-opplugin",
                                    new Object[]{groupVO.getName().getLocaleValue(), String.valueOf(i + 1)}));
                        }
                    }
                }
            }

        }

    }
}
