/*
 * On save, clears the default flag on records tied to the payroll groups of a template that is
 * itself flagged as default. Inside the operation transaction, each such template passes its group
 * ids and its own id to CalResultTplServiceHelper. It sets isdefault to null on the records the
 * helper returns and writes them back through the same helper.
 */
package kd.swc.hsas.opplugin.web.calresulttpl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 算薪结果模版保存事务处理插件
 *
 *
 */
public class CalResultTplSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("payrollgroups");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] checkedDyObjs = e.getDataEntities();
        for (DynamicObject calResultTplObj : checkedDyObjs) {
            Long calResultTplId = calResultTplObj.getLong("id");
            CalResultTplServiceHelper helper = new CalResultTplServiceHelper();
            DynamicObjectCollection payRollGroups = calResultTplObj.getDynamicObjectCollection("payrollgroups");
            // Templates without payroll groups have nothing to clear and are skipped.
            if (payRollGroups == null || payRollGroups.size() == 0) {
                continue;
            }
            String isDefault = calResultTplObj.getString("isdefault");

            // Only the exact string "1" counts as default; null or any other value leaves the
            // other records as they are. Example: groups 101 and 102 give the id list [101, 102].
            if (SWCStringUtils.equals("1", isDefault)) {
                // 获取算薪结果模板是否为默认的信息 返回启用的薪资核算组织-算薪结果模板-是否为默认这三个字段
                List<Long> payRollGroupIds = payRollGroups.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
                // 把是否为默认置为空
                DynamicObject[] defaultInfo = helper.getCalResultTplIsDefaultInfo(payRollGroupIds, calResultTplId);
                for (DynamicObject dataObj : defaultInfo) {
                    dataObj.set("isdefault", null);
                }
                helper.updateCalResultDefaultInfo(defaultInfo);
            }

        }
    }
}
