/*
 * Prepares and validates person change log records, marks them with status "2" and a cleared error
 * message, and writes them back through the hsas_personchangelog data service. It then passes the
 * same records and the caller's user id to a task on the common async thread pool, which generates
 * person changes. The field list loaded in onPreparePropertys feeds both the status write-back and
 * the async generation. The request context is copied on the calling thread and installed inside
 * the task before the helper runs.
 */
package kd.swc.hsas.opplugin.web.personchange;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.swc.hsas.business.personchange.PersonChangeLogHelper;
import kd.swc.hsas.opplugin.validator.personchange.PersonChangeLogGenRecordValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class PerosnChangeLogGenerateOP extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Only fields listed here are loaded onto the data entities; status and errormsg have to
        // be listed because afterExecuteOperationTransaction overwrites them.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("id");
        // 业务数据id
        fieldKeys.add("bizdataid");
        // 变动编号
        fieldKeys.add("bizdatacode");
        //生效日期
        fieldKeys.add("changedate");

        fieldKeys.add("bizdatacode");
        // 工资档案
        fieldKeys.add("salaryfile.id");
        fieldKeys.add("salaryfile.org.number");
        // 变动原因
        fieldKeys.add("salaryadjustrsn.id");
        // 变动事项
        fieldKeys.add("action.id");
        // 状态
        fieldKeys.add("status");
        fieldKeys.add("errormsg");
        // 薪酬周期
        fieldKeys.add("cycle");
        // 操作时间
        fieldKeys.add("operatedate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // super runs first, so this validator is added after any the base class registers.
        args.addValidator(new PersonChangeLogGenRecordValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Every record that reaches this step gets the same status and a null error message;
            // the whole array is then saved in one update call.
            dataEntity.set("status", "2");
            dataEntity.set("errormsg", null);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_personchangelog");
        helper.update(dataEntities);

        // The user id and a copy of the context are captured here because the pool thread does not
        // run with this request's context; the task sets the copy before calling the helper.
        Long currUserId = RequestContext.get().getCurrUserId();
        final RequestContext ctx = RequestContext.copy(RequestContext.get());
        // This method runs once the operation's transaction has ended, so the task works on
        // committed rows. Its failures do not roll back the status update above.
        SWCThreadPoolFactory.getCommonAsyncThreadpool().execute(() -> {
            // 复制请求上下文到异步线程池的线程中
            RequestContext.set(ctx);
            // The task gets the same array whose status was just changed, not a reloaded copy.
            PersonChangeLogHelper.generatePersonChange(dataEntities, currUserId);
        });
    }

}
