/*
 * Sends person/tax-unit pairs to the remote TaxFileService.pushTaxFiles and writes each reply back
 * onto its own template object. Each request item carries its list index as id, so replies can be
 * matched even when they come back out of order. The returned BatchResult collects only the failed
 * templates, while successful templates are updated in place.
 */
package kd.swc.hsas.business.salaryfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.common.utils.BatchResult;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 薪资档案与个税档案关联服务
 */
public final class SalaryTaxFileRelServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(SalaryTaxFileRelServiceHelper.class);

    private SalaryTaxFileRelServiceHelper() {
    }

    /**
     * 推送个税档案模板数据到个税服务：成功的数据带回个税档案（taxfile），失败的数据带回失败原因（failreason）与失败信息（failmsg）
     *
     * @param taxFileTemps 个税档案模板数据（人员 person、扣缴单位 taxunit）
     * @param source 数据来源
     * @param operation 操作：1 仅校验，3 校验并保存
     * @return 推送结果，服务调用异常时为 null
     */
    @SuppressWarnings("unchecked")
    public static BatchResult<DynamicObject> pushTaxFilesToItc(List<DynamicObject> taxFileTemps, String source, String operation) {
        BatchResult<DynamicObject> batchResult = new BatchResult<>();
        // Empty or null input returns an empty result, not null, so null always means the service
        // call threw.
        if (taxFileTemps == null || taxFileTemps.isEmpty()) {
            return batchResult;
        }
        List<Map<String, Object>> params = new ArrayList<>(taxFileTemps.size());
        for (int index = 0; index < taxFileTemps.size(); index++) {
            DynamicObject taxFileTemp = taxFileTemps.get(index);
            Map<String, Object> param = new HashMap<>(4);
            // The list index serves as the correlation id, so the list must not be reordered
            // between this loop and the reply loop.
            param.put("id", index);
            param.put("personId", taxFileTemp.getLong("person.id"));
            param.put("taxUnitId", taxFileTemp.getLong("taxunit.id"));
            params.add(param);
        }
        List<Map<String, Object>> results;
        try {
            results = (List<Map<String, Object>>) SWCMServiceUtils.invokeSITService("sitcs", "TaxFileService", "pushTaxFiles",
                new Object[] {params, source, operation});
        } catch (RuntimeException e) {
            LOGGER.error("pushTaxFilesToItc error", e);
            // A RuntimeException is logged and turned into null, and no template is changed.
            return null;
        }
        for (Map<String, Object> result : results) {
            // The reply id must come back as an Integer that is a valid index into taxFileTemps.
            DynamicObject taxFileTemp = taxFileTemps.get((Integer) result.get("id"));
            if (Boolean.TRUE.equals(result.get("success"))) {
                // A success without taxFileId leaves the taxfile field unchanged.
                if (result.get("taxFileId") != null) {
                    taxFileTemp.set("taxfile", result.get("taxFileId"));
                }
            } else {
                // String.valueOf turns a missing failReason into the text "null".
                taxFileTemp.set("failreason", String.valueOf(result.get("failReason")));
                taxFileTemp.set("failmsg", result.get("failMsg"));
                batchResult.addFail(taxFileTemp);
            }
        }
        return batchResult;
    }
}
