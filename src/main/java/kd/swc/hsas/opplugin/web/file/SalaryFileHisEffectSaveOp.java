/*
 * After a salary file history adjustment is saved, runs the base time-history end step and then
 * recalculates person certification for the affected persons when salary files need no audit or
 * the status before the adjustment was "C".
 */
package kd.swc.hsas.opplugin.web.file;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.swc.hsas.business.file.PersonCertCommonHelper;
import kd.swc.hsbp.opplugin.web.SWCNewTimeHisBaseDataBlockSaveOp;

/**
 * 薪资档案分录表 调整历史时
 */
public class SalaryFileHisEffectSaveOp extends SWCNewTimeHisBaseDataBlockSaveOp {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] selectedRows = args.getDataEntities();
        // An empty selection returns before the base class's end step runs.
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }
        // The "statusCancel" variable is dropped before delegating, so the base step runs without
        // it.
        this.getOption().removeVariable("statusCancel");
        super.endOperationTransaction(args);
        //是否需要审核
        boolean needAudit = HRBaseDataConfigUtil.getAudit("hsas_salaryfile");
        //调整历史之前，薪资档案的状态
        String statusParam = getOption().getVariableValue("status", null);
        //无需审核或薪资档案的状态为 C 时，需要补全人员认证
        if (!needAudit || (statusParam != null && "C".equals(statusParam))){

            // Person ids are collected one per row, duplicates included.
            List<Long> pIds = Arrays.stream(selectedRows).map(dy -> {
               return dy.getLong("person.id");

            }).collect(Collectors.toList());
            PersonCertCommonHelper.calPersonCertByPersonId(pIds);
        }
    }

}
