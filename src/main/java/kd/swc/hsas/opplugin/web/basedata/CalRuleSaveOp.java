/*
 * Saves calculation rules. It adds three validators and loads the rule fields they and this class
 * need. Before the transaction, existing rules get their country and area type back from the
 * stored rule, and an empty tax calculation flag becomes "0". It then runs a fixed sequence of
 * confirmation prompts. Each prompt is turned on by an option variable holding its message. The
 * first prompt that is on and unanswered throws an interaction exception to show a dialog, and the
 * operation is rerun with the answer. A "Yes" lets the sequence continue; any other answer cancels
 * the save.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.opplugin.validator.basedata.CalItemGroupAndCalRuleImportValidator;
import kd.swc.hsas.opplugin.validator.basedata.CalRuleSaveValidator;
import kd.swc.hsas.opplugin.validator.basedata.TaxSwitchOffValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 计算规则保存插件
 */
public class CalRuleSaveOp extends SWCDataBaseOp {

    /**
     * The stored values of these fields always overwrite the submitted values for rules that
     * already exist.
     */
    private static final String[] areatypeFields = new String[]{"country", "areatype"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("datasource");
        fieldKeys.add("calruleitementry");
        fieldKeys.add("formula");
        fieldKeys.add("bsed");
        fieldKeys.add("ispayoutitem");
        fieldKeys.add("salaryitem");
        fieldKeys.add("isconvert");
        fieldKeys.add("customprorationrule");
        fieldKeys.add("country");
        fieldKeys.add("areatype");
        fieldKeys.add("opentaxcal");
        fieldKeys.add("salaryitem");
        fieldKeys.add("aftercaltype");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The validators run before beforeExecuteOperationTransaction, so the prompts below only
        // see rules that passed validation.
        args.addValidator(new CalRuleSaveValidator());
        args.addValidator(new CalItemGroupAndCalRuleImportValidator());
        args.addValidator(new TaxSwitchOffValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The base class logic runs before the country restore, the tax default and the prompts.
        super.beforeExecuteOperationTransaction(e);
        // 已有计算规则保留原国家区域属性
        filterCountryUpdate(e.getDataEntities());
        // The default is applied before any prompt can throw, so it is set again on every round
        // trip.
        setOpenTaxCalVal(e.getDataEntities());
        // 确认薪酬项目是否支付类项目
        showInteractionMessage(e, "confirmNoPayItem");
        // 确认提示消息
        if (getOption().containsVariable("confirmMsg") && !getOption().containsVariable("confirmMsg_finish")) {
            // Like the other prompts, confirmMsg is not asked again once it has been answered.
            e.setCancel(!showInteractionMessage("confirmMsg"));
        }
        // 确认结果项应发合计总额类项目没有公式
        showInteractionMessage(e, "confirmTotalSalNoFormulaMsg");

        // 确认结果项实发合计总额类项目没有公式
        showInteractionMessage(e, "confirmNetSalNoFormulaMsg");

        // 确认结果项所有项目都没有公式
        showInteractionMessage(e, "confirmAllSalNoFormulaMsg");
    }

    /**
     * “纳税计税”属性值为空时，默认不开启
     */
    private void setOpenTaxCalVal(DynamicObject[] dynamicObjects) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            String opentaxcal = dynamicObject.getString("opentaxcal");
            if (SWCStringUtils.isEmpty(opentaxcal)) {
                dynamicObject.set("opentaxcal", "0");
            }
        }
    }

    /**
     * A prompt is skipped when its message variable is absent or its "_finish" marker shows it was
     * already answered, so each prompt is asked at most once per save.
     */
    private void showInteractionMessage(BeforeOperationArgs e, String messageKey) {
        if (getOption().containsVariable(messageKey) && !getOption().containsVariable(messageKey.concat("_finish"))) {
            e.setCancel(!showInteractionMessage(messageKey));
        }
    }

    /**
     * Reads the client's answer for this plugin's sponsor key. If there is none, it throws to show
     * the dialog, and the operation is rerun once the user answers.
     */
    private boolean showInteractionMessage(String messageKey) {
        String confirmResultString = getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        if (confirmResult.getResults().containsKey(getInteractionSponsor())) {
            String result = confirmResult.getResults().get(getInteractionSponsor());
            // 清空，避免影响后续操作
            getOption().setVariableValue("interactionconfirmresult", "");
            // The "_finish" marker lets the rerun skip this prompt and move on to the next.
            getOption().setVariableValue(messageKey + "_finish", "");
            // Only the exact string "Yes" counts as consent.
            if ("Yes".equals(result)) {
                return true;
            } else {
                return false;
            }
        } else {
            // The dialog form receives the message text stored under the prompt's own variable.
            InteractionContext interactionContext = new InteractionContext();
            interactionContext.setCustShowFormId("hsbp_confirmdlg");
            interactionContext.getCustShowParameter().put("message", getOption().getVariableValue(messageKey));
            // Throwing ends this pass of the operation, and the prompt is resolved on the next
            // pass.
            throw new KDInteractionException(getInteractionSponsor(), interactionContext);
        }
    }

    /**
     * The answer map is keyed by this string, so it must match on every pass of the same save.
     */
    private String getInteractionSponsor() {
        return "kd.swc.hsas.opplugin.web.basedata.CalRuleSaveOp";
    }

    /**
     * 已存在的计算规则使用库中的国家区域属性覆盖当前值
     */
    private void filterCountryUpdate(DynamicObject[] dynamicObjects) {
        // New rules have id 0 and are skipped, so they keep the country and area type they were
        // given.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            if (id != 0) {
                ids.add(id);
            }
        }
        // When every rule is new, no database query is made.
        if (ids.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        QFilter filter = new QFilter("id", "in", ids);
        // Only the stored country and area type are needed to overwrite the submitted values.
        DynamicObject[] dataStorageColl = helper.query("country,areatype", new QFilter[]{filter});
        Map<Long, DynamicObject> dataStorageMap = new HashMap<>(dataStorageColl.length);
        for (DynamicObject dataStorage : dataStorageColl) {
            long id = dataStorage.getLong("id");
            dataStorageMap.put(id, dataStorage);
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            long id = dynamicObject.getLong("id");
            // Rules whose id is not found in storage keep their submitted values.
            if (id != 0 && dataStorageMap.get(id) != null) {
                DynamicObject dataStorage = dataStorageMap.get(id);
                // For example, if a saved rule's stored country is A and the form submits B, A is
                // written back, so edits to these fields are discarded.
                for (String field : areatypeFields) {
                    dynamicObject.set(field, dataStorage.get(field));
                }
            }
        }

    }
}
