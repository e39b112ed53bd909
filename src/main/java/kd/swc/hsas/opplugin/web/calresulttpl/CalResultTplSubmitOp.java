package kd.swc.hsas.opplugin.web.calresulttpl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 算薪结果表模板提交操作插件
 *
 *
 */
public class CalResultTplSubmitOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // resultlist is loaded for the emptiness check in CalResultTplSubmitValidator.
        // payrollgroups and isdefault are loaded for the default clearing in beginOperationTransaction.
        e.getFieldKeys().add("resultlist");
        e.getFieldKeys().add("payrollgroups");
        e.getFieldKeys().add("isdefault");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalResultTplSubmitValidator());
    }

    /**
     * As in save, a submitted template flagged as default ("1") with payroll groups clears isdefault
     * on the records the helper returns. Only the first data entity is processed.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] checkedDyObjs = e.getDataEntities();
        // 提交 只有一条数据
        DynamicObject calResultTplObj = checkedDyObjs[0];
        Long calResultTplId = calResultTplObj.getLong("id");
        CalResultTplServiceHelper helper = new CalResultTplServiceHelper();
        DynamicObjectCollection payRollGroups = calResultTplObj.getDynamicObjectCollection("payrollgroups");
        // No payroll groups means there are no ids to query, so the submit proceeds without
        // clearing anything.
        if (payRollGroups == null || payRollGroups.size() == 0) {
            return;
        }
        // Only the value "1" triggers clearing; a template that is not default leaves the others as they are.
        if (!SWCStringUtils.equals("1", calResultTplObj.getString("isdefault"))) {
            return;
        }
        // 获取算薪结果模板是否为默认的信息 返回启用的薪资核算组织-算薪结果模板-是否为默认这三个字段
        List<Long> payRollGroupIds = payRollGroups.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
        // 把是否为默认置为空
        DynamicObject[] defaultInfo = helper.getCalResultTplIsDefaultInfo(payRollGroupIds, calResultTplId);
        for (DynamicObject dataObj: defaultInfo) {
            dataObj.set("isdefault", null);
        }
        // Writes the cleared records back within the submit operation's transaction step.
        helper.updateCalResultDefaultInfo(defaultInfo);
    }
}
