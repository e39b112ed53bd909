/*
 * Audits payroll groups. It checks them with the payroll group save validator, then creates a
 * calculation result check scheme for each group in the transaction. Every scheme starts from one
 * default list of status codes, serialized to JSON once when the class loads.
 */
package kd.swc.hsas.opplugin.web.basedata;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.checkscheme.helper.ResultCheckSchemeHelper;
import kd.swc.hsas.opplugin.validator.payrollgroup.PayrollGroupSaveValidator;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 核算组审核
 */
public class PayrollGroupAuditOp extends SWCDataBaseOp {

    //核算结果检查方案默认值
    private static String defaultStatusJSON;

    static {
        // The default statuses a new check scheme starts with, each written as a status category
        // and a code joined by a hyphen.
        List<String> statusList = Arrays.asList(
                "calstatus-1",//核算中
                "calstatus-11",//待确认结果
                "paystatus-0",//未发放
                "paystatus-3",//部分发放
                "salarystatus-2"//未确认
        );
        // Serialized once at class load, giving a JSON array of the five strings that all
        // instances share.
        defaultStatusJSON = JSON.toJSONString(statusList);
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        // boid is loaded because the check scheme is keyed by it rather than by the row id.
        fieldKeys.add("boid"); //薪酬组ID
        fieldKeys.add("id"); //主键
        fieldKeys.add("payrollscene.id");//方案集id
        fieldKeys.add("callistview.id");//执行方案视角id
        fieldKeys.add("payrollsceneentry.seq");//方案集顺序
        fieldKeys.add("issalaryslipsum"); //汇总发放薪资条
        fieldKeys.add("payrollgrpmulsum"); //核算组组成汇总发放薪资条
        fieldKeys.add("prorationcal"); //是否按比例核算
        fieldKeys.add("prorationgenrule"); //比例核算规则
        fieldKeys.add("payrollsceneentry");
        fieldKeys.add("payrollsceneentry.payrollscene"); //执行方案
        fieldKeys.add("payrollsceneentry.lssuepayslip"); //发放薪资条
        fieldKeys.add("payrollsceneentry.releasesalaryslip"); //释放薪资条
        fieldKeys.add("payrollsceneentry.salaryslipview"); //薪资条视角
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs event) {
        event.addValidator(new PayrollGroupSaveValidator());
    }

    /**
     * One scheme is created per audited group inside the operation transaction, with no check for
     * an existing scheme.
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] payrollGrps = e.getDataEntities();
        ResultCheckSchemeHelper helper = new ResultCheckSchemeHelper();
        for (DynamicObject payrollGrp : payrollGrps) {
            // The group's boid, not its id, is passed to the scheme helper.
            long payrollGrpId = payrollGrp.getLong("boid");
            //创建核算结果检查方案
            helper.createCalResultCheckScheme(payrollGrpId, defaultStatusJSON);
        }
    }


}
