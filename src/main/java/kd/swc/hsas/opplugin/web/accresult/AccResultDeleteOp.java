/*
 * Delete operation for accumulator results. It loads the person index, employee and salary file
 * fields and adds the delete validator. Once the transaction ends, whether it commits or rolls
 * back, it releases the salary calculation mutex for the persons involved, so the release happens
 * on both paths.
 */
package kd.swc.hsas.opplugin.web.accresult;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsas.opplugin.validator.accresult.AccResultDeleteValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class AccResultDeleteOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // personindexid must be loaded because the mutex release reads it from every entity.
        evt.getFieldKeys().add("personindexid");
        evt.getFieldKeys().add("employee");
        evt.getFieldKeys().add("salaryfile");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt){
        evt.addValidator(new AccResultDeleteValidator());
    }

    public void rollbackOperation(RollbackOperationArgs args) {
        releaseCalMutexData(args.getDataEntitys());
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        releaseCalMutexData(args.getDataEntities());
    }

    /**
     * Person index ids go into a set, so a person with several results is released once; "3" is
     * passed through unchanged.
     */
    private void releaseCalMutexData(DynamicObject[] dataArr) {
        // With no entities there is nothing to release, and the utility is not called.
        if (dataArr == null || dataArr.length == 0) {
            return;
        }
        Set<Long> personIndexIdSet = Arrays.asList(dataArr).stream().map(obj -> obj.getLong("personindexid")).collect(Collectors.toSet());
        AccCalMutexUtils.releaseSalaryCalMutexData(personIndexIdSet, "3");
    }
}
