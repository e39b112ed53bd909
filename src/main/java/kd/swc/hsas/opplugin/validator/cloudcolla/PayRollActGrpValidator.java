/*
 * Validates a cloud-collaboration payroll activity group in two passes per entity. First, for
 * entry rows whose activity requires field mapping, it gathers the triggers flagged as needing a
 * mapping. It reports those whose entity object has no mapping chosen in the row's sub-entries.
 * Second, it turns a JSON message list passed in the operation variable
 * batchValidPolicyResultMsgList into fatal errors.
 */
package kd.swc.hsas.opplugin.validator.cloudcolla;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cloudcolla.HSASCloudCollaHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCJSONUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 云协同 薪酬活动组校验
 */
public class PayRollActGrpValidator extends AbstractValidator {
    /**
     * Used only to record a parse failure of the passed message list.
     */
    private static final Log LOGGER = LogFactory.getLog(PayRollActGrpValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            checkIfFieldMapNotChoose(extendedDataEntity);

            // The variables belong to the operation, not the entity, so the same message list is
            // read again and added to every entity in the batch.
            Map<String, String> variables = this.getOption().getVariables();
            if (!CollectionUtils.isEmpty(variables)) {
                String msgListStr = variables.get("batchValidPolicyResultMsgList");
                // A missing or empty list skips only this entity's second pass. Mapping errors
                // already added stay.
                if (StringUtils.isEmpty(msgListStr)) {
                    continue;
                }
                try {
                    List<String> msgList = SWCJSONUtils.cast(msgListStr, List.class, String.class);
                    for (String msg : msgList) {
                        this.addFatalErrorMessage(extendedDataEntity, msg);
                    }
                } catch (IOException e) {
                    LOGGER.info("json解析错误", e);
                }
            }
        }
    }

    /**
     *   是否为必填项字段映射未选择字段映射
     */
    private void checkIfFieldMapNotChoose(ExtendedDataEntity extendedDataEntity){
        DynamicObject payRollGrpDyobj = extendedDataEntity.getDataEntity();
        DynamicObjectCollection entryentities = payRollGrpDyobj.getDynamicObjectCollection("entryentity");
        //获取所有协作操作的"是否为必填项字段映射"的map集合
        Map<String, Boolean> payRollActIsMustFieldMapRel = HSASCloudCollaHelper.getInstance().getPayRollActGrpIsMustFieldMap(entryentities);
        //没有协作操作的映射信息，则return
        if(payRollActIsMustFieldMapRel.isEmpty()){
            return;
        }
        for (DynamicObject entryentity : entryentities) {
            validateFieldMapNotChoose(payRollActIsMustFieldMapRel, extendedDataEntity, entryentity);
        }
    }

    /**
     *
     * @param payRollActIsMustFieldMapRel:协作操作id是否为必填项字段映射map
     * @param extendedDataEntity:薪酬活动组ExtendedDataEntity
     * @param entryEntity:当前entry
     */
    private void validateFieldMapNotChoose(Map<String, Boolean> payRollActIsMustFieldMapRel, ExtendedDataEntity extendedDataEntity, DynamicObject entryEntity) {
        DynamicObject payRollActDyobj = entryEntity.getDynamicObject("payrollact");
        //如果这个协作操作不是“是否为必填项字段映射”为是的，无需进行下一步的校验
        if (!payRollActIsMustFieldMapRel.get(payRollActDyobj.getString("id"))){
            return;
        }
        SWCDataServiceHelper triggerCollaOrm = new SWCDataServiceHelper("hsas_triggercolla");
        DynamicObjectCollection triggerList = payRollActDyobj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(triggerList)) {
            return;
        }
        // Trigger ids come from the activity's own entry rows. One query then loads all of them
        // with their must-mapping flag and entity object.
        List<Long> triggerIds = triggerList.stream().map(obj -> obj.getDynamicObject("triggercolla").getLong("id")).collect(Collectors.toList());
        DynamicObject[] triggerObjs = triggerCollaOrm.query("ismustfieldmapping,entityobject", new QFilter[]{new QFilter("id", "in", triggerIds)});
        if (null == triggerObjs || triggerObjs.length == 0) {
            return;
        }
        List<String> mustMappedField = new ArrayList<>();
        //  拿出必填项字段映射都有哪些字段要被映射
        for (int i = 0; i < triggerObjs.length; ++i) {
            // Only a flag of "1" marks a trigger whose entity object number must appear among the
            // mapped fields.
            if ("1".equals(triggerObjs[i].getString("ismustfieldmapping"))) {
                mustMappedField.add(triggerObjs[i].getString("entityobject.number"));
            }
        }
        List<String> isMappedField = new ArrayList<>();
        //  拿出当前已经映射过的字段
        DynamicObjectCollection fielMapEntryEntity = entryEntity.getDynamicObjectCollection("subentryentity");
        if (!CollectionUtils.isEmpty(fielMapEntryEntity)){
            List<DynamicObjectCollection> collect = fielMapEntryEntity.stream().map(field -> {
                return field.getDynamicObjectCollection("actgfieldmapobj");
            }).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(collect)) {
                for (DynamicObjectCollection row : collect) {
                    if (CollectionUtils.isEmpty(row)) {
                        continue;
                    }
                    // Each sub-entry row holds a multi-select of mapping objects. The selected
                    // base-data numbers from all rows are pooled, and empty selections are
                    // skipped.
                    isMappedField.addAll(row.stream().map(objs -> objs.getString("fbasedataid.number")).collect(Collectors.toList()));
                }
            }
        }
        List<String> msgStr = new ArrayList<>();
        for (String field : mustMappedField) {
            if (isMappedField.contains(field)) {
                continue;
            }
            // Unmapped numbers are reported by the entity's display name from metadata rather than
            // by number.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(field);
            msgStr.add(dataEntityType.getDisplayName().toString());
        }
        if (!CollectionUtils.isEmpty(msgStr)) {
            // The separator closes and reopens the quotation marks, so names A and B read as
            // “A”、“B” inside the template's outer quotes.
            String join = String.join("”、“", msgStr);
            // {0} is the activity name and {1} the joined names. One fatal error is added per
            // entry row that has gaps.
            this.addFatalErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString("字段取值设置面板的“{0}”的“{1}”未选择字段映射方案，不能保存。", "PayRollActGrpValidator_1", "swc-hsas-opplugin", new Object[0]), payRollActDyobj.getString("name"), join));
        }
    }

}
