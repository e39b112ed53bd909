/*
 * Checks salary calculation style records before they are stored. Each entity's country type is
 * first compared with its country field. Type "1" must leave the country empty, type "0" must fill
 * it, and any other value passes. The ids of all entities are then gathered, and one query loads
 * the stored rows with those ids. Any entity whose stored row exists gets an error if its country
 * type or country number differs from the stored values. Entities with no stored row skip that
 * second check.
 */
package kd.swc.hsas.opplugin.validator.file;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <h3>薪酬计算口径档案保存服务验证器</h3>
 */
public class SalaryCaculateStyleValidator extends AbstractValidator {
    /**
     * Country type code under which the country field must be filled in; enforced by
     * checkAssignedData.
     */
    private static final String ASSIGNED =  "0";
    /**
     * Country type code under which no country may be given; enforced by checkGeneralData.
     */
    private static final String GENERAL =  "1";

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // Starts empty and is filled by validateCountryModify from the query result, keyed by id.
        Map<Long,DynamicObject> dbDataMap = new HashMap<>(extendedDataEntities.length);
        // Entities that share an id add a single key here, so the query below asks for each id
        // once.
        Set<Long> idSet = new HashSet<>(extendedDataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            checkIfFieldMapNotChoose(extendedDataEntity);
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            idSet.add(dataEntity.getLong("id"));
        }
        // Runs after the loop so a single query covers every id; errors added by the field check
        // do not stop this comparison.
        this.validateCountryModify(extendedDataEntities,dbDataMap,idSet);
    }

    private void validateCountryModify(ExtendedDataEntity[] extendedDataEntities, Map<Long, DynamicObject> dbDataMap, Set<Long> idSet) {
        SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_salarycalcstyle");
        DynamicObject[] dbDatas = orm.query("id,countrytype,country,country.number", new QFilter[] {new QFilter("id","in",idSet)});
        // None of the ids has a stored row, so there is nothing to compare and no change error can
        // arise.
        if (dbDatas == null || dbDatas.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : dbDatas) {
            dbDataMap.put(dynamicObject.getLong("id"), dynamicObject);
        }
        this.checkCountryModify(extendedDataEntities, dbDataMap);
    }

    private void checkCountryModify(ExtendedDataEntity[] extendedDataEntities, Map<Long, DynamicObject> dbDataMap) {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long id = dataEntity.getLong("id");
            // Null when no stored row has this id; such entities are not checked for changes.
            DynamicObject dynamicObject = dbDataMap.get(id);
            if (dynamicObject == null) {
                continue;
            }
            String lastCountryType = dynamicObject.getString("countrytype");
            String lastCountryNumber = dynamicObject.getString("country.number");
            String countryType = dataEntity.getString("countrytype");
            String countryNumber = dataEntity.getString("country.number");
            // A change in either field, or in both, adds a single error for the entity.
            if (!isEqual(lastCountryType, countryType) || !isEqual(lastCountryNumber, countryNumber)) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("无法修改“国家/地区类型”和“国家/地区”。", "SalaryCaculateStyleValidator_2",
                                "swc-hsas-opplugin"));
            }
        }
    }

    /**
     * Blank values on either side are replaced by "" before the comparison, so a stored empty
     * value and an incoming null count as equal.
     */
    private boolean isEqual(String source, String target) {
        if (SWCStringUtils.isEmpty(source)) {
            source = "";
        }
        if (SWCStringUtils.isEmpty(target)) {
            target = "";
        }
        return source.equals(target);
    }

    private void checkIfFieldMapNotChoose(ExtendedDataEntity entity) {
        DynamicObject dataEntity = entity.getDataEntity();
        String countryType = dataEntity.getString("countrytype");
        // Only "1" and "0" trigger a check; a null or any other type adds no error here.
        if (GENERAL.equals(countryType)) {
            this.checkGeneralData(entity);
        }
        if (ASSIGNED.equals(countryType)) {
            this.checkAssignedData(entity);
        }
    }

    private void checkAssignedData(ExtendedDataEntity entity) {
        DynamicObject dataEntity = entity.getDataEntity();
        if (null == dataEntity) {
            return;
        }
        DynamicObject dynamicObject = dataEntity.getDynamicObject("country");
        if (null == dynamicObject) {
            this.addErrorMessage(entity,
                ResManager.loadKDString("国家/地区类型为指定时，需要填写国家/地区字段。", "SalaryCaculateStyleValidator_0", "swc-hsas-opplugin"));
        }
    }

    private void checkGeneralData(ExtendedDataEntity entity) {
        DynamicObject dataEntity = entity.getDataEntity();
        if (null == dataEntity) {
            return;
        }
        DynamicObject dynamicObject = dataEntity.getDynamicObject("country");
        if (null != dynamicObject) {
            this.addErrorMessage(entity,
                ResManager.loadKDString("国家/地区类型为通用时，不允许填写国家/地区字段。", "SalaryCaculateStyleValidator_1", "swc-hsas-opplugin"));
        }
    }
}
