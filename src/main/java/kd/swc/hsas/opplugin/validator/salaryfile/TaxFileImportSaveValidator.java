/*
 * Runs when a tax-file template is saved. Unless the operation carries the "normalsave" option set
 * to "true", it pushes every data entity in one batch through
 * SalaryTaxFileRelServiceHelper.pushTaxFilesToItc and turns the outcome into validation errors. A
 * null batch result marks every entity with the same fatal error. A non-null result is read for
 * its failed records, which are matched back to the entities by their "id" field.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsas.common.utils.BatchResult;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 个税档案模板保存时校验器
 */
public class TaxFileImportSaveValidator extends SWCDataBaseValidator {

    private static Log LOGGER = LogFactory.getLog(TaxFileImportSaveValidator.class);

    @Override
    public void validate() {
        // The option defaults to "false", so the push runs unless the caller explicitly sets
        // "true".
        String normalSave = getOption().getVariableValue("normalsave", "false");
        // 正常保存时跳过推送校验
        if (SWCStringUtils.equals(normalSave, "true")) {
            return;
        }
        // 获取业务数据集合
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        pushTaxFilesByApp(dataEntities);
    }

    /**
     * 推送个税档案，并将推送失败的原因作为校验错误
     * @param dataEntities 个税档案模板实体
     */
    private void pushTaxFilesByApp(ExtendedDataEntity[] dataEntities) {
        // Collects the underlying DynamicObjects in entity order so the whole set goes out in a
        // single push call instead of one call per record.
        List<DynamicObject> taxFileTemps = Lists.newArrayListWithCapacity(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            taxFileTemps.add(dataEntity.getDataEntity());
        }
        BatchResult<DynamicObject> batchResult = SalaryTaxFileRelServiceHelper.pushTaxFilesToItc(taxFileTemps,
                "1", "1");
        // A null result is treated as a program error: every entity gets the same fatal message,
        // so none of them passes validation.
        if (batchResult == null) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("个税档案校验过程异常：推送个税档案发生程序错误，请联系管理员查看日志。",
                                "TaxFileImportSaveValidator_0",
                                "swc-hsas-opplugin", new Object[0]));
                LOGGER.info("error in TaxFileImportSaveValidator.pushTaxFilesByApp: batchResult is null");
            }
            return;
        }
        LOGGER.info("by xyz pushTaxFilesByApp batchResult = {}", batchResult.getFailResult());
        List<DynamicObject> failTaxFileList = batchResult.getFailResult();
        // When nothing failed, no errors are added and the save goes ahead for all entities.
        if (CollectionUtils.isEmpty(failTaxFileList)) {
            return;
        }
        // Keys the failed records by id so each entity needs only one map lookup; if two failed
        // records share an id, the later one wins.
        HashMap<Long, DynamicObject> failTaxFileMap = new HashMap<>(failTaxFileList.size());
        failTaxFileList.forEach(obj -> failTaxFileMap.put(obj.getLong("id"), obj));
        LOGGER.info("by xyz pushTaxFilesByApp failTaxFileMap = {}", failTaxFileMap);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject taxFileTmp = dataEntity.getDataEntity();
            Long id = taxFileTmp.getLong("id");
            LOGGER.info("by xyz pushTaxFilesByApp tmip = {}", id);
            // An entity whose id is not among the failed records gets no error. A failed record
            // with failreason 0 also adds nothing; any other failreason adds its failmsg as a
            // fatal error on that entity.
            if (failTaxFileMap.containsKey(id)) {
                taxFileTmp = failTaxFileMap.get(id);
                int failreason = taxFileTmp.getInt("failreason");
                String failmsg = taxFileTmp.getString("failmsg");
                if (failreason != 0) {
                    addFatalErrorMessage(dataEntity, failmsg);
                }
            }
        }
    }

}
