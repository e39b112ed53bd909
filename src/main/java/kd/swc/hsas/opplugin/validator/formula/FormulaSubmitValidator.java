/*
 * Checks formulas during an operation and, when the operation is a submit, turns each draft
 * formula into its stored executable form. validate rejects formulas with no original expression
 * and sends each draft through parseFormula, collecting a cache sub-key for each one. parseFormula
 * loads item data for that key, parses and reformats the expressions, and writes the results and
 * dependency lists back onto the entity. The collected keys are then passed on as JSON through the
 * operation option.
 */
package kd.swc.hsas.opplugin.validator.formula;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.formula.FormulaParseService;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaFormatHelper;
import kd.swc.hsas.business.formula.helper.FormulaSplitHelper;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class FormulaSubmitValidator extends SWCDataBaseValidator {
    private static final Log logger = LogFactory.getLog(FormulaSubmitValidator.class);

    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // Both option variables come from whoever starts the operation; isSubmit is compared with
        // the text "true", so a missing or different value leaves drafts unparsed.
        Map<String, String> variables = this.getOption().getVariables();
        String isSubmit = variables.get("submit");
        String appCacheKey = variables.get("formulaOpVar");
        //涉及到的计算块
        Set<String> subKeySet = new HashSet<>(16);

        DynamicObject formula = null;
        for (ExtendedDataEntity entity : dataEntities) {
            formula = entity.getDataEntity();
            if (SWCStringUtils.isEmpty(formula.getString("originalexp"))) {
                // 公式“%s”未配置公式内容。
                this.addErrorMessage(entity, ResManager.loadKDString("公式“%s”未配置公式内容。", "FormulaSubmitValidator_1", "swc-hsas-opplugin", formula.getString("name")));
                // Skipping here means a formula with no content gets only this one error and is
                // never parsed.
                continue;
            }
            // Non-draft formulas were already parsed, and without the submit flag drafts are only
            // checked for content.
            if (formula.getBoolean("isdraft") && SWCStringUtils.equals(Boolean.TRUE.toString(), isSubmit)) {
                this.parseFormula(entity, appCacheKey, subKeySet);
            }
        }
        // The variable is set only when at least one draft reached parsing; the set removes
        // duplicates, so several formulas sharing a calc block and country produce one key.
        if (subKeySet.size() > 0) {
            this.getOption().setVariableValue("subKeySet", SerializationUtils.toJsonString(subKeySet));
        }
    }

    /**
     * Returns true on success, or false after recording an error on the entity.
     */
    private boolean parseFormula(ExtendedDataEntity entity, String appCacheKey, Set<String> subKeySet) {
        DynamicObject formula = entity.getDataEntity();
        boolean isCheckPass=true;
        String useType = formula.getString("usetype");
        String subKey;
        // Usage type "1" shares one fixed key; any other type is keyed by calc block and country,
        // e.g. calblock "X" with country 1001 gives "formulaitem_X_1001".
        if ("1".equals(useType)){
            subKey = "formulaForProration";
        } else {
            String calBlock = formula.getString("salaryitem.calblock");
            long countryId = formula.getLong("country.id");
            subKey = String.format(Locale.ROOT, "formulaitem_%s_%s",calBlock,countryId);
        }
        // The key is added before parsing, so it is recorded even when parsing then fails.
        subKeySet.add(subKey);

        try {
            // Item data is loaded for this formula's key, with the option's cache key passed
            // through unchanged.
            Map<String, Map<String, Map<String, Object>>> dataMap = FormulaDataServiceHelper.getAllItemDataForSubmit(formula, appCacheKey, subKey);
            // 解析公式
            FormulaParseService formulaParse = new FormulaParseService();
            FormulaInfo formulaInfo = formulaParse.parseFormula(formula, dataMap);
            // 动态解析结果
            FormulaSplitHelper formulaSplitHelper = new FormulaSplitHelper();
            // The original code is split into nodes that keep comments and is formatted again, so
            // the stored originalexp is the normalized text rather than the input as typed.
            List<OriginalNode> nodes = formulaSplitHelper.getOriginalNodesWithComment(formulaInfo.getOriginalCode());
            String originalExp = FormulaFormatHelper.formatFormula(nodes);
            nodes = formulaSplitHelper.getOriginalNodesWithComment(formulaInfo.getUniqueKeyCode());
            String uniqueKeyExp = FormulaFormatHelper.formatFormula(nodes);

            // The results are written back onto the entity and the draft flag is cleared, so a
            // later submit of this record skips parsing.
            formula.set("executeexp", formulaInfo.getExecuteCode());
            formula.set("uniquecodeexp", uniqueKeyExp);
            formula.set("originalexp", originalExp);
            //更新为非草稿
            formula.set("isdraft",Boolean.FALSE);

            //依赖
            formula.set("dependonfunc", SWCListUtils.join(formulaInfo.getFcUniqueCodeSet(),","));
            // Each dependency group from the parse is stored as a comma-joined list of unique
            // codes.
            formula.set("dependonsitem",SWCListUtils.join(formulaInfo.getSlUniqueCodeSet(),","));
            formula.set("dependonbsitem",SWCListUtils.join(formulaInfo.getBsUniqueCodeSet(),","));
            formula.set("dependonspitem",SWCListUtils.join(formulaInfo.getSpUniqueCodeSet(),","));
            formula.set("dependondatagrade",SWCListUtils.join(formulaInfo.getDmUniqueCodeSet(),","));
            formula.set("dependonacc",SWCListUtils.join(formulaInfo.getAcUniqueCodeSet(),","));
            formula.set("dependonftitem",SWCListUtils.join(formulaInfo.getFtUniqueCodeSet(),","));
            formula.set("bsitemprop", SWCListUtils.join(formulaInfo.getBspUniqueCodeSet(), ","));
        } catch (Exception e) {
            // Any exception from loading, parsing or formatting becomes a single error on this
            // entity, so the other formulas in the batch are still validated.
            logger.error("parseFormula error", e);
            // 公式保存校验不通过，请将公式体调整准确后重试。
            this.addErrorMessage(entity, ResManager.loadKDString("公式保存校验不通过，请将公式体调整准确后重试。", "FormulaSubmitValidator_2", "swc-hsas-opplugin"));
            isCheckPass=false;
        }
        return isCheckPass;
    }
}
