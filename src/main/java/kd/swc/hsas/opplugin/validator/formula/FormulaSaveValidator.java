/*
 * Checks payroll formula records before they are saved or imported. Every entity gets a country
 * check and a salary item check, and the salary item may be cleared along the way. When the "save"
 * option is not "true", entities take the import path. Each import entity is marked as a draft,
 * and those with a non-zero id are compared with their stored rows in one query. Changes to fixed
 * fields are rejected, with extra fields fixed once the stored status is "C". Stored rows that are
 * not drafts also need their formula body to parse, or the entity gets an error.
 */
package kd.swc.hsas.opplugin.validator.formula;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.formula.FormulaParseService;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 薪酬计算公式保存时验证插件
 *
 */
public class FormulaSaveValidator extends SWCDataBaseValidator {
    private static final Log logger = LogFactory.getLog(FormulaSaveValidator.class);
    private final static String FIELD_AREATYPE_GENERAL = "1";// 国家/地区类型，通用
    private final static String FIELD_AREATYPE_ASSIGN = "2";// 国家/地区类型，指定
    
    @Override
    public void validate() {
        // The base validator's checks run before the formula-specific ones.
        super.validate();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Map<String, String> variables = getOption().getVariables();
        String isSave = variables.get("save");
        // The import path is the default; only a "save" variable exactly equal to "true" turns it
        // off, so a missing variable also counts as import.
        boolean isImport = true;
        if (StringUtils.equals(isSave, Boolean.TRUE.toString())) {
            isImport = false;
        }
        Map<Long, ExtendedDataEntity> importDataMap = new HashMap<Long, ExtendedDataEntity>(16);
        for (ExtendedDataEntity entity : dataEntities) {
            // The country check applies on both the save and import paths, before the import-only
            // steps below.
            this.checkAreaTypeAndCountry(entity);
            if (!isImport) {
                continue;
            }
            // 导入时需要检查是否有数据更新，更新时一些字段值不允许修改
            // 保存草稿时赋值
            DynamicObject formula = entity.getDataEntity();
            // This sets the incoming entity's flag only; whether the parse check runs later
            // depends on the stored row's isdraft value.
            formula.set("isdraft", Boolean.TRUE);
            long id = formula.getLong("id");
            // An id of 0 has no stored row to compare against, so such entities skip the update
            // checks.
            if (id != 0) {
                importDataMap.put(id, entity);
            }
        }
        if (importDataMap.size() == 0) {
            return;
        }
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        DynamicObjectCollection result = formulaHelper.queryOriginalCollection(
                "id,number,status,areatype,country.id,isdraft,org.number,ctrlstrategy,usetype,salaryitem.number",
                new QFilter[] {new QFilter("id", "in", importDataMap.keySet())});
        // None of the collected ids exist in storage, so no update rules apply.
        if (result.size() == 0) {
            return;
        }
        DynamicObject tempObj = null;
        // One parser instance is reused for every row that needs parsing.
        FormulaParseService formulaParse =  new FormulaParseService();
        for (DynamicObject obj : result) {
            // A stored row whose id is not in the map is skipped.
            ExtendedDataEntity tempEntity = importDataMap.get(obj.getLong("id"));
            if (tempEntity == null) {
                continue;
            }
            tempObj = tempEntity.getDataEntity();
            // 导入更新已有数据时，状态为提交，不允许编辑
            if ("B".equals(obj.getString("status"))) {
                String errorMsg =
                        ResManager.loadKDString("“已提交”状态下的单据不允许修改。", "FormulaSaveValidator_1", "swc-hsas-opplugin");
                this.addErrorMessage(tempEntity, errorMsg);
                continue;
            }
            // 导入更新已有数据时，创建组织不允许修改
            if (!SWCStringUtils.equals(tempObj.getString("org.number"), obj.getString("org.number"))) {
                String errorMsg =
                        ResManager.loadKDString("导入更新已有数据时，创建组织不允许修改。", "FormulaSaveValidator_6", "swc-hsas-opplugin");
                this.addErrorMessage(tempEntity, errorMsg);
                continue;
            }
            // 导入更新已有数据时，编码不允许修改
            if (!SWCStringUtils.equals(tempObj.getString("number"), obj.getString("number"))) {
                String errorMsg = ResManager.loadKDString("导入更新已有数据时，编码不允许修改。", "FormulaSaveValidator_2",
                        "swc-hsas-opplugin");
                this.addErrorMessage(tempEntity, errorMsg);
                continue;
            }
            // 导入更新已有数据时，国家/地区类型不允许修改
            if (!SWCStringUtils.equals(tempObj.getString("areatype"), obj.getString("areatype"))) {
                String errorMsg = ResManager.loadKDString("导入更新已有数据时，国家/地区类型不允许修改。",
                        "FormulaSaveValidator_3", "swc-hsas-opplugin");
                this.addErrorMessage(tempEntity, errorMsg);
                continue;
            }
            // 导入更新已有数据时，国家/地区不允许修改
            if (tempObj.getLong("country.id") != obj.getLong("country.id")) {
                String errorMsg =
                        ResManager.loadKDString("导入更新已有数据时，国家/地区不允许修改。", "FormulaSaveValidator_4", "swc-hsas-opplugin");
                this.addErrorMessage(tempEntity, errorMsg);
                continue;
            }
            //控制策略	ctrlstrategy
            if (!SWCStringUtils.equals(tempObj.getString("ctrlstrategy"), obj.getString("ctrlstrategy"))) {
                String errorMsg =
                    ResManager.loadKDString("导入更新已有数据时，控制策略不允许修改。", "FormulaSaveValidator_7", "swc-hsas-opplugin");
                this.addErrorMessage(tempEntity, errorMsg);
                continue;
            }
            // Status "C" adds two more fixed fields, the formula use type and the salary item
            // number, on top of the rules above.
            if ("C".equals(obj.getString("status"))) {
                // 不能修改公式用途，薪酬项目
                if (!SWCStringUtils.equals(tempObj.getString("usetype"), obj.getString("usetype"))) {
                    String errorMsg = ResManager.loadKDString("导入更新已有审核的数据时，公式用途不允许修改。",
                            "FormulaSaveValidator_8", "swc-hsas-opplugin");
                    this.addErrorMessage(tempEntity, errorMsg);
                    continue;
                }
                if (!SWCStringUtils.equals(tempObj.getString("salaryitem.number"), obj.getString("salaryitem.number"))) {
                    String errorMsg = ResManager.loadKDString("导入更新已有审核的数据时，薪酬项目不允许修改。",
                            "FormulaSaveValidator_10", "swc-hsas-opplugin");
                    this.addErrorMessage(tempEntity, errorMsg);
                    continue;
                }
            }
            // 已有数据非草稿时，校验公式能否正常解析
            if (obj.getBoolean("isdraft")) {
                continue;
            }

            String subKey;
            // Use type "1" gets a fixed cache sub-key. Other types build one from the salary
            // item's calblock and the country id, so calblock "A" with country 100 gives
            // "formulaitem_A_100".
            if ("1".equals(tempObj.getString("usetype"))) {
                subKey = "formulaForProration";
            } else {
                String calBlock = tempObj.getString("salaryitem.calblock");
                long countryId = tempObj.getLong("country.id");
                subKey = String.format(Locale.ROOT, "formulaitem_%s_%s", calBlock, countryId);
            }
            try {
                // A new UUID-based key is made per row, so no two rows share the same cache key.
                String appCacheKey = "formula_submit_" + UUID.randomUUID().toString();
                Map<String, Map<String, Map<String, Object>>> dataMap =
                        FormulaDataServiceHelper.getAllItemDataForSubmit(tempObj, appCacheKey, subKey);
                // 解析公式模型
                formulaParse.parseFormula(tempObj, dataMap);
            } catch (Exception exception) {
                logger.error("parseFormula error", exception);
                this.addErrorMessage(tempEntity, ResManager.loadKDString(
                        "公式体未通过计算公式语法保存校验，请检查后重新导入，或直接在界面中编辑更新公式体。",
                        "FormulaSaveValidator_9", "swc-hsas-opplugin"));
            }
        }
    }
    
    /**
     * 验证保存时，国家/地区类型和国家/地区字段是否正确
     * 
     * @param dataEntity 公式实体
     */
    private void checkAreaTypeAndCountry(ExtendedDataEntity dataEntity) {
        DynamicObject obj = dataEntity.getDataEntity();
        String areatype = obj.getString("areatype");
        long countryId = obj.getLong("country.id");
        // Three cases fail: an empty area type, type "2" with no country, or type "1" with a
        // country. Any other non-empty area type passes, and a failure returns before the salary
        // item check.
        if (SWCStringUtils.isEmpty(areatype)
            || (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype) && 0 == countryId)
            || (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype) && 0 != countryId)) {
            String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "FormulaSaveValidator_0",
                "swc-hsas-opplugin");
            this.addErrorMessage(dataEntity, errorMsg);
            return;
        }
        this.checkSalaryItemArea(dataEntity, obj);
    }

    private void checkSalaryItemArea(ExtendedDataEntity dataEntity, DynamicObject obj) {
        DynamicObject dynamicObject = obj.getDynamicObject("salaryitem");
        // With no salary item, only use type "0" is an error; every other use type is accepted
        // without an item.
        if (dynamicObject == null) {
            if (SWCStringUtils.equals(obj.getString("usetype"), "0")) {
                String errorMsg = ResManager.loadKDString("当公式用途为薪酬项目计算时，薪酬项目为必填。", "FormulaSaveValidator_5",
                    "swc-hsas-opplugin");
                this.addErrorMessage(dataEntity, errorMsg);
            }
            return;
        }
        // Use type "1" removes the salary item from the entity being saved and skips the area
        // checks against it.
        if (SWCStringUtils.equals(obj.getString("usetype"), "1")) {
            obj.set("salaryitem", null);
            return;
        }
        // 薪酬项目的国家/地区
        long itemCountryId = dynamicObject.getLong("country.id");
        // 公式的国家/地区
        long countryId = obj.getLong("country.id");
        // 公式的国家/地区类型
        String areatype = obj.getString("areatype");
        // 薪酬项目的国家/地区类型
        String itemAreatype = dynamicObject.getString("areatype");
        // A salary item without an area type is rejected before the formula and item areas are
        // compared.
        if (SWCStringUtils.isEmpty(itemAreatype)) {
            String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "FormulaSaveValidator_0",
                    "swc-hsas-opplugin");
            this.addErrorMessage(dataEntity, errorMsg);
            return;
        }
        // A general formula needs a general item with no country; both checks can fire, giving two
        // identical messages.
        if (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, areatype)) {
            if (!SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, itemAreatype)) {
                String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "FormulaSaveValidator_0",
                        "swc-hsas-opplugin");
                this.addErrorMessage(dataEntity, errorMsg);
            }
            if (0 != itemCountryId) {
                String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "FormulaSaveValidator_0",
                        "swc-hsas-opplugin");
                this.addErrorMessage(dataEntity, errorMsg);
            }
        } else if (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, areatype)) {
            // For an assigned formula, an assigned item with no country is rejected. An item
            // country that differs from the formula's is rejected, and a general item that still
            // carries a country is rejected too.
            if (SWCStringUtils.equals(FIELD_AREATYPE_ASSIGN, itemAreatype) && itemCountryId == 0) {
                String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "FormulaSaveValidator_0",
                        "swc-hsas-opplugin");
                this.addErrorMessage(dataEntity, errorMsg);
            }
            // For example, formula country 100 with item country 200 fails, while item country 0
            // passes this check.
            if (0 != itemCountryId && itemCountryId != countryId) {
                String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "FormulaSaveValidator_0",
                        "swc-hsas-opplugin");
                this.addErrorMessage(dataEntity, errorMsg);
            }
            if (SWCStringUtils.equals(FIELD_AREATYPE_GENERAL, itemAreatype) && itemCountryId != 0) {
                String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。", "FormulaSaveValidator_0",
                        "swc-hsas-opplugin");
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }
}
