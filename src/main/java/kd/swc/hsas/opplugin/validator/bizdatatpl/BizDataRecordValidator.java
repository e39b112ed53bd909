/*
 * Checks batch operations on business data records before they run. The reject operation needs a
 * reason of 1 to 800 characters for every row. The update-effective-date operation refuses a row
 * whose date would not change, or whose status and usage count do not allow the update. Any other
 * operation key adds no messages.
 */
package kd.swc.hsas.opplugin.validator.bizdatatpl;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 业务项目数据表 批量操作校验器
 */

public class BizDataRecordValidator extends SWCDataBaseValidator {

    private static final String HSAS_BIZDATARECORD_CACHE_KEY = "hsas_bizdatarecord_cache_key";

    public static final Log log = LogFactory.getLog(BizDataRecordValidator.class);

    @Override
    public void validate() {
        // The operation key picks the check, and keys other than the two listed fall through with
        // no messages.
        String operateKey = getOperateKey();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        switch (operateKey) {
            // 驳回校验
            case "donothing_reject":
                checkRejectData(dataEntities);
                break;
            case "donothing_updatebsed":
                updateBsedValidator(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * 更新生效日期校验
     * @param dataEntities
     */
    private void updateBsedValidator(ExtendedDataEntity[] dataEntities) {
        // The new effective date comes in as the "updatebsed" operation variable and is parsed
        // once for the whole batch.
        String updateBsed = getOption().getVariableValue("updatebsed");
        String errorMsg = null;
        Date updateDate = null;
        // A value that fails to parse only gets logged; updateDate stays null and the "no change"
        // check is skipped for every row, while the status check still runs.
        try {
            updateDate = SWCDateTimeUtils.parseDate(updateBsed);
        } catch (ParseException e) {
            log.info(e.toString());
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String identifyNumber = dynamicObject.getString("identifynumber");
            Date bsed = dynamicObject.getDate("bsed");
            // Both dates must be present, so a row without bsed only gets the status check below.
            if (!SWCObjectUtils.isEmpty(updateDate) && !SWCObjectUtils.isEmpty(bsed)) {
                // compareTo returns zero only when both Date values hold the same millisecond, so
                // a differing time part counts as a change.
                if (updateDate.compareTo(bsed) == 0) {
                    errorMsg = ResManager.loadKDString("{0}："
                        + "生效日期无变化。", "NonRecurBizDataValidator_20", "swc-hsas-opplugin");
                    addMessage(dataEntity, MessageFormat.format(errorMsg, identifyNumber), ErrorLevel.FatalError);
                }
            }

            String auditStatus = dynamicObject.getString("auditstatus");
            int usageCount = dynamicObject.getInt("usagecount");
            // A row fails unless its audit status is exactly "C" and its usage count is zero or
            // less. For example, status "C" with count 1 fails, and a null status fails too. One
            // row can get both fatal messages.
            if (!SWCStringUtils.equals("C", auditStatus) || usageCount > 0) {
                errorMsg = ResManager.loadKDString("{0}："
                    + "仅支持状态为“已审核”且使用次数=0的数据更新生效日期。", "NonRecurBizDataValidator_22", "swc-hsas-opplugin");
                addMessage(dataEntity, MessageFormat.format(errorMsg, identifyNumber), ErrorLevel.FatalError);
            }
        }

    }

    /**
     * 驳回校验
     *
     * @param dataEntities
     */
    private void checkRejectData(ExtendedDataEntity[] dataEntities) {
        // 1.请填写驳回异常说明
        // 2.异常说明不能超过800个字符
        String opReason = getOption().getVariableValue("opreason");
        // Every row gets its own message, so that none of them is rejected without a valid reason.
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            // opReason is the same value for all rows, so either every row gets this message or
            // none does.
            if (SWCStringUtils.isEmpty(opReason)) {
                addMessage(extendedDataEntity, ResManager.loadKDString("请填写异常说明。", "BizDataValidator_35", "swc-hsas-opplugin"));
                continue;
            }
            // Length is counted in Java chars, so 800 is allowed and 801 is refused.
            if (opReason.length() > 800) {
                addMessage(extendedDataEntity, ResManager.loadKDString("异常说明不能超过800字符。", "BizDataValidator_36", "swc-hsas-opplugin"));
            }
        }
    }

}
