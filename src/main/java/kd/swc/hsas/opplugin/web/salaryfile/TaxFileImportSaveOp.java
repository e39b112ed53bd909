/*
 * Saves imported tax file rows after pushing them. When the option variable op is "validate", the
 * operation is cancelled after validation and nothing is pushed or saved. Otherwise, rows that
 * already carry a failmsg are kept aside, and the rest are pushed through pushTaxFilesToItc, which
 * moves rejected rows into the failed list. For each row that was pushed successfully, a relation
 * between person, salary file and tax file is saved in hsas_salarytaxfilerel. Only the failed rows
 * are left as the operation's data entities, so they are the only ones saved.
 */
package kd.swc.hsas.opplugin.web.salaryfile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsas.common.utils.BatchResult;
import kd.swc.hsas.opplugin.validator.salaryfile.TaxFileImportSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/*
 * 个税档案导入保存
 *
 */
public class TaxFileImportSaveOp extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(TaxFileImportSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TaxFileImportSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        //校验时中断保存
        if (StringUtils.equals(getOption().getVariableValue("op", ""), "validate")) {
            e.setCancel(true);
            return;
        }

        //过滤出需要推送的数据并构建需要推送的数据
        DynamicObject[] taxFileTemps = e.getDataEntities();
        // Both lists are sized to the input. A row with a non-empty failmsg is never pushed; for
        // example, 5 rows with 2 failmsgs give 2 failed rows and 3 rows to push.
        List<DynamicObject> taxFileTmpList = new ArrayList<>(taxFileTemps.length);
        List<DynamicObject> successTaxFileList = new ArrayList<>(taxFileTemps.length);
        for (DynamicObject taxFileTmp : taxFileTemps) {
            if (!SWCStringUtils.isEmpty(taxFileTmp.getString("failmsg"))) {
                taxFileTmpList.add(taxFileTmp);
            } else {
                successTaxFileList.add(taxFileTmp);
            }
        }

        //推送个税档案
        pushTaxFiles(taxFileTmpList, successTaxFileList);
        LOGGER.info("个税推送数据保存结束");

        //保存个税档案与薪资档案关联关系
        if (!successTaxFileList.isEmpty()) {
            // By now successTaxFileList holds only rows the push accepted. If none are left, no
            // relation save or transaction is started.
            saveSalaryTaxFileRel(successTaxFileList);
        }
        // Replacing the data entities leaves only failed rows for the save. For example, 2 rows
        // that already failed plus 1 rejected push leave 3 rows.
        LOGGER.info("保存个税与发薪关联关系结束");

        //只提交推送失败的数据
        e.setDataEntities(taxFileTmpList.toArray(new DynamicObject[0]));
    }

    /**
     * 保存个税档案与薪资档案关联关系
     *
     * @param successTaxFile 推送成功的个税档案
     */
    private void saveSalaryTaxFileRel(List<DynamicObject> successTaxFile) {
        SWCDataServiceHelper relDataServiceHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        Object[] pkIds = new Object[successTaxFile.size()];
        List<DynamicObject> relations = new ArrayList<>(successTaxFile.size());

        // One relation is built per successful row, in list order.
        for (int i = 0; i < pkIds.length; i++) {
            DynamicObject taxEntity = successTaxFile.get(i);
            pkIds[i] = taxEntity.get("id");

            //封装薪资档案与个税档案关联数据
            relations.add(convertTaxFileTempToRel(relDataServiceHelper, taxEntity));
        }

        //加入外部事务保存关联关系
        TXHandle txHandle = TX.required();
        // On a save failure, the handle is marked for rollback and the exception is rethrown, so
        // the operation fails. The finally block closes the handle on both paths.
        try {
            relDataServiceHelper.save(relations.toArray(new DynamicObject[0]));
        } catch (Exception e) {
            LOGGER.error("Error occurs when relate salary and tax files", e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * 生成关联关系实体
     */
    private DynamicObject convertTaxFileTempToRel(SWCDataServiceHelper relDataServiceHelper, DynamicObject taxEntity) {
        // The creator and modifier are copied from the import row, and both timestamps are set to
        // the current time. The status is "C", and the person, salary file and tax file references
        // are copied as they are.
        DynamicObject relEntity = relDataServiceHelper.generateEmptyDynamicObject();
        relEntity.set("creator", taxEntity.get("creator"));
        relEntity.set("createtime", new Date());
        relEntity.set("modifier", taxEntity.get("modifier"));
        relEntity.set("modifytime", new Date());
        relEntity.set("status", "C");
        relEntity.set("person", taxEntity.get("person"));
        relEntity.set("salaryfile", taxEntity.get("salaryfile"));
        relEntity.set("taxfile", taxEntity.get("taxfile"));
        return relEntity;
    }

    private void pushTaxFiles(List<DynamicObject> taxFileTmpList, List<DynamicObject> successTaxFileList) {
        BatchResult<DynamicObject> batchResult = SalaryTaxFileRelServiceHelper.pushTaxFilesToItc(successTaxFileList, "1", "3");
        // Both lists are changed in place, and that is how the caller sees the outcome. With a
        // result, each failed row moves from the success list to the failed list; for example, 3
        // pushed with 1 failure leaves 2 successes. With a null result, every pushed row counts as
        // failed and the success list is emptied.
        if (batchResult != null) {
            List<DynamicObject> failResult = batchResult.getFailResult();
            //如果存在失败，则将失败数据回抛给用户
            if (!CollectionUtils.isEmpty(failResult)) {
                for (DynamicObject failDyn : failResult) {
                    successTaxFileList.remove(failDyn);
                    taxFileTmpList.add(failDyn);
                }
            }
        } else {
            //推送结果为空时，全部视为失败
            taxFileTmpList.addAll(successTaxFileList);
            successTaxFileList.clear();
        }
    }

}
