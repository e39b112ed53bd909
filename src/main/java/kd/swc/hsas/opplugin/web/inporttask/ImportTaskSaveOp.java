/*
 * Handles the delete, close, reopen and clear operations of import tasks, choosing the work by
 * operation key inside the operation transaction. Delete removes the tasks' verify records and
 * then their details. Close moves tasks from status 2 to 7, and reopen moves them from 7 to 2.
 * Clear sets each selected task to 9 at once, then on a pooled thread deletes each task's details,
 * records and temporary data in a transaction per task, ending at status 8, or 7 if it fails.
 */
package kd.swc.hsas.opplugin.web.inporttask;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.opplugin.validator.importtask.ImportTaskValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * Description: 导入任务删除、关闭、反关闭及清空操作插件
 *
 */
public class ImportTaskSaveOp extends SWCDataBaseOp {
    protected static final Log logger = LogFactory.getLog(ImportTaskSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("taskstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ImportTaskValidator());
    }


    /**
     * Every branch takes its task ids from the selected entities, so only the chosen tasks are
     * touched; an unknown operation key does nothing here.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        //查出所有导入任务Id
        List<Long> importTaskIdList = Arrays.stream(e.getDataEntities()).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        if (SWCStringUtils.equals("delete", operationKey)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
            DynamicObjectCollection records = helper.queryOriginalCollection("id", new QFilter[]{new QFilter("importtask.id", "in", importTaskIdList)});
            // When no verify record exists, both deletes are skipped.
            if (!CollectionUtils.isEmpty(records)) {
                //查找所有核对记录Id
                List<Long> recordIdList = records.stream().map((record) -> record.getLong("id")).collect(Collectors.toList());
                //删除核对记录
                helper.deleteByFilter(new QFilter[]{new QFilter("id", "in", recordIdList)});
                //删除核对明细
                helper.setEntityName("hsas_verifydetail");
                // Details are matched on the record ids collected before the records were deleted,
                // so removing the parents first still finds every child; the same helper is reused
                // by switching its entity name.
                helper.deleteByFilter(new QFilter[]{new QFilter("verifyrecord", "in", recordIdList)});
            }

        } else if (SWCStringUtils.equals("donothing_closetask", operationKey)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
            QFilter filter = new QFilter("id", "in", importTaskIdList);
            // Only tasks currently in status 2 are closed. For example, if tasks in status 2 and 8
            // are selected, only the first becomes 7 and the second stays unchanged.
            filter.and(new QFilter("taskstatus", "=", "2"));
            DynamicObject[] importTasks = helper.query("id,taskstatus", new QFilter[]{filter});
            for (DynamicObject importTask : importTasks) {
                importTask.set("taskstatus", "7");
            }
            helper.update(importTasks);

        } else if (SWCStringUtils.equals("donothing_unclosetask", operationKey)) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
            QFilter filter = new QFilter("id", "in", importTaskIdList);
            // Mirror of the close branch: only status 7 tasks return to 2, so reopening reverses
            // exactly what closing did.
            filter.and(new QFilter("taskstatus", "=", "7"));
            DynamicObject[] importTasks = helper.query("id,taskstatus", new QFilter[]{filter});
            for (DynamicObject importTask : importTasks) {
                importTask.set("taskstatus", "2");
            }
            helper.update(importTasks);
        } else if (SWCStringUtils.equals("donothing_cleartask", operationKey)) {
            //清空选择的任务记录，包括核对记录、核对明细、中间表数据
            clearTask(e.getDataEntities());
        }
    }


    /**
     * Marks the tasks synchronously and hands the slow deletions to the common async pool, so the
     * operation does not wait for the clean-up to finish.
     */
    private void clearTask(DynamicObject[] dataEntities) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
        //查出所有导入任务Id
        List<Long> importTaskIdList = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
        //先更新任务状态，再异步清理
        DynamicObject[] importTasks = helper.query("id,taskstatus", new QFilter[]{new QFilter("id", "in", importTaskIdList)});
        for (DynamicObject importTask : importTasks) {
            importTask.set("taskstatus", "9");
        }
        helper.update(importTasks);
        // The request context is captured on the calling thread and installed on the worker by
        // copyAndSet, so the pooled queries and deletes run with the same context.
        RequestContext ctx = RequestContext.get();
        SWCThreadPoolFactory.getCommonAsyncThreadpool().execute(() -> {
            RequestContext.copyAndSet(ctx);
            SWCDataServiceHelper importTaskHelper = new SWCDataServiceHelper("hsas_importtask");
            // Re-reads the tasks with count included so that count can be reset when each task is
            // cleared.
            DynamicObject[] importTaskArray = importTaskHelper.query("id,taskstatus,count", new QFilter[]{new QFilter("id", "in", importTaskIdList)});
            for (DynamicObject importTask : importTaskArray) {
                // A transaction handle is opened per task, so a failure rolls back only that
                // task's deletions and the loop goes on to the next task.
                TXHandle txHandle = TX.required();
                try {
                    Long importTaskId = importTask.getLong("id");
                    SWCDataServiceHelper verifyRecordHelper = new SWCDataServiceHelper("hsas_verifyrecord");
                    DynamicObjectCollection verifyRecords = verifyRecordHelper.queryOriginalCollection("id", new QFilter[]{new QFilter("importtask", "=", importTaskId)});
                    List<Long> verifyRecordIdList = verifyRecords.stream().map(verifyRecord -> verifyRecord.getLong("id")).collect(Collectors.toList());

                    //1.清除核对明细数据
                    SWCDataServiceHelper verifyDetailHelper = new SWCDataServiceHelper("hsas_verifydetail");
                    // Details are removed first because they are located through the record ids
                    // gathered just above.
                    verifyDetailHelper.deleteByFilter(new QFilter[]{new QFilter("verifyrecord", "in", verifyRecordIdList)});
                    //2.清除核对记录数据
                    verifyRecordHelper.delete(verifyRecordIdList.toArray());
                    //3.清除中间表数据
                    SWCDataServiceHelper temporaryDataHelper = new SWCDataServiceHelper("hsas_temporarydata");
                    // Temporary data is keyed directly by the task id, not through the verify
                    // records.
                    temporaryDataHelper.deleteByFilter(new QFilter[]{new QFilter("importtask", "=", importTaskId)});
                    //4.清理完成后更新任务状态
                    importTask.set("taskstatus", "8");
                    // Status 8 together with a count of 0 marks the task as fully cleared.
                    importTask.set("count", 0);
                    importTaskHelper.updateOne(importTask);
                } catch (Exception exception) {
                    logger.error("清空中间表数据失败", exception);
                    // On any exception the transaction is marked for rollback and the task is
                    // given status 7 instead of 8, written once the transaction is closed.
                    txHandle.markRollback();
                    importTask.set("taskstatus", "7");
                } finally {
                    // 关闭事务
                    txHandle.close();
                }
                // Written outside the rolled-back transaction, so that the status 7 is kept.
                if ("7".equals(importTask.getString("taskstatus"))) {
                    importTaskHelper.updateOne(importTask);
                }
            }
        });
    }
}
