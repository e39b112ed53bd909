/*
 * Confirms salary file change records in three phases that share state through an option variable.
 * Before the transaction, each row is filled in: a salary file reference built from boid, the
 * labour relation record, a fallback person, the name and status "C". Helpers then fill in
 * employment info, managing scope and the admin org version. When the transaction ends, person
 * change records are generated, any failure message is stored as showGenPersonChangeTip, salary
 * file employee and scope data are refreshed, and person certificates are recalculated. After the
 * transaction, that message is appended to the operation result.
 */
package kd.swc.hsas.opplugin.web.salaryfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.file.PersonCertCommonHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsas.opplugin.validator.salaryfile.PersonCertValidator;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileCommonValidator;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileSaveValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * 工资档案变更-审核
 *
 */
public class SalaryFileChangeConfirmOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(SalaryFileChangeConfirmOp.class);

    /**
     * onPreparePropertys-支持自定义属性
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // person.name, employee.person and depemp.laborrelrecord are read in
        // beforeExecuteOperationTransaction; the admin org and posting fields are loaded along
        // with them.
        List<String> fieldKeys = args.getFieldKeys();
        // 人员标识
        fieldKeys.add("person.personindexid");
        // 姓名
        fieldKeys.add("person.name");
        // 人员
        fieldKeys.add("employee.person");
        fieldKeys.add("depemp.laborrelrecord");
        fieldKeys.add("adminorg");
        fieldKeys.add("empposinfo.adminorg");
        fieldKeys.add("empposinfo.adminorgvid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The three validators are registered in this order.
        args.addValidator(new SalaryFileCommonValidator());
        args.addValidator(new SalaryFileSaveValidator());
        args.addValidator(new PersonCertValidator());
    }

    /**
     * beforeExecuteOperationTransaction-在调用事务性之前获取不锁库的数据
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        /*
         * 审核时候，填充
         * 1.工资档案
         * 2.人员
         * 3.姓名
         * 4.状态
         */
        DynamicObject[] selectedRows = args.getDataEntities();
        // A null or empty selection returns before any data service or helper is used.
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }

        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        for (DynamicObject dataEntity : selectedRows) {
            //1.
            DynamicObject fileDy = fileHelper.generateEmptyDynamicObject();
            fileDy.set("id", dataEntity.getLong("boid"));
            dataEntity.set("salaryfile", fileDy);

            //劳动关系记录
            dataEntity.set("laborrelrecord", dataEntity.get("depemp.laborrelrecord"));

            //2.
            //单据体中没有人员值时取员工的人员
            DynamicObject person = dataEntity.getDynamicObject("person");
            // The person is replaced only when the row has none, so the name set next comes from
            // whichever person the row ends up with.
            if (person == null) {
                dataEntity.set("person", dataEntity.get("employee.person"));
            }

            //3.
            dataEntity.set("name", dataEntity.get("person.name"));
            //4. 设为已审核
            dataEntity.set("status", "C");
        }
        //填充任职信息、管理范围和行政组织版本
        SalaryFileHelper.setEmpposinfo(selectedRows);
        // These three fills run after the loop, once every row carries its salary file, person and
        // status.
        SalaryFileHelper.setManagingScope(selectedRows);
        SalaryFileHelper.setAdminorgVid(selectedRows);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 审核成功后调用生成人员变动记录
        DynamicObject[] dataEntities = e.getDataEntities();
        // Generation runs on the confirmed entities. A null result records nothing; a result whose
        // success flag is false stores its message for afterExecuteOperationTransaction.
        Map<String, Object> result = SalaryFileServiceHelper.genPersonChangeForSalaryFile(Arrays.asList(dataEntities));

        // 生成失败时记录提示信息
        if (null != result && !MapUtils.getBoolean(result, "success")) {
            this.getOption().setVariableValue("showGenPersonChangeTip", MapUtils.getString(result, "message"));
        }

        // Each row's boid is the same salary file id that beforeExecuteOperationTransaction put
        // into salaryfile.
        List<Long> salaryFileIds = new ArrayList<>(10);
        for (DynamicObject dataEntity : dataEntities) {
            salaryFileIds.add(dataEntity.getLong("boid"));
        }

        SWCSalaryFileServiceHelper.refreshSalaryFileEmpAndScope(salaryFileIds, false);
        // One person id is collected per row, in row order, for certificate recalculation.
        List<Long> pIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("person.id")).collect(Collectors.toList());
        PersonCertCommonHelper.calPersonCertByPersonId(pIds);
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // The variable is null unless generation reported failure. The tip is appended with no
        // separator: a message "A" and a tip "B" give "AB".
        String showGenPersonChangeTip = this.getOption().getVariableValue("showGenPersonChangeTip", null);
        if (null != showGenPersonChangeTip) {
            String message = getOperationResult().getMessage();
            getOperationResult().setMessage(message + showGenPersonChangeTip);
        }
        // The message is shown whether or not a tip was appended.
        getOperationResult().setShowMessage(true);
    }
}
