/*
 * Handles enabling and disabling of payroll groups and keeps their calculation task templates in
 * step. Disabling stamps the time and current user on the group and sets change status "2" on each
 * enabled, current template linked to the group. It saves the templates and sends each template's
 * charge person a message-center notice linking to that template. Enabling clears the stamps and
 * recomputes each template's change status from the group change records. Other operation keys,
 * and an empty selection, do nothing.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class PayrollGroupOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("number");
        fieldKeys.add("disabledate");
        fieldKeys.add("disabler");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] payrollGrps = e.getDataEntities();
        // Nothing to do for an empty selection.
        if (payrollGrps.length <= 0) {
            return;
        }
        switch (operationKey) {
            // The history variant of disable is handled exactly like plain disable.
            case "disable":
            case "his_disable":
                disablePayrollGrps(payrollGrps);
                break;
            case "enable":
                enablePayrollGrps(payrollGrps);
                break;
            default:
        }
    }

    private void enablePayrollGrps(DynamicObject[] payrollGrps) {
        for (DynamicObject payrollGrp : payrollGrps) {
            // Enabling clears the disable stamps set by disablePayrollGrps.
            payrollGrp.set("disabledate", null);
            payrollGrp.set("disabler", null);
            SWCDataServiceHelper calTplHelper = new SWCDataServiceHelper("hsas_caltasknewtpl");
            DynamicObject[] calTaskTpls = queryTplByGrp(payrollGrp);
            List<Long> calTplIdLists = new ArrayList<>(calTaskTpls.length);
            for (DynamicObject calTaskTpl : calTaskTpls) {
                calTplIdLists.add(calTaskTpl.getLong("id"));
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrpchgrec");
            // Finds the change records for this group's templates that are still unmarked.
            QFilter qFilter = new QFilter("caltasknewtpl", "in", calTplIdLists);
            qFilter.and(new QFilter("ismark", "=", "0"));
            DynamicObject[] records = helper.query("caltasknewtpl" + "," + "ismark",
                    qFilter.toArray());
            Set<Long> calTplIdSets = new HashSet<>(records.length);
            for (DynamicObject record : records) {
                // Collects the templates that have at least one unmarked change record.
                calTplIdSets.add(record.getLong("caltasknewtpl" + ".id"));
            }
            // For example, with templates 10 and 11 and an unmarked record only for 10, template
            // 10 gets change status "1" and template 11 gets "0".
            for (DynamicObject calTaskTpl : calTaskTpls) {
                if (calTplIdSets.contains(calTaskTpl.getLong("id"))) {
                    calTaskTpl.set("changestatus", "1");
                } else {
                    calTaskTpl.set("changestatus", "0");
                }
            }
            // Templates are saved once per group, after all their statuses are set.
            calTplHelper.save(calTaskTpls);
        }
    }

    private void disablePayrollGrps(DynamicObject[] payrollGrps) {
        for (DynamicObject payrollGrp : payrollGrps) {
            // The disable time and user are set on the loaded group, so they are saved with the
            // operation.
            payrollGrp.set("disabledate", new Date());
            payrollGrp.set("disabler", RequestContext.get().getCurrUserId());
            SWCDataServiceHelper calTplHelper = new SWCDataServiceHelper("hsas_caltasknewtpl");
            DynamicObject[] calTaskTpls = queryTplByGrp(payrollGrp);
            for (DynamicObject calTaskTpl : calTaskTpls) {
                // Change status "2" is written to every enabled template of the group, whatever
                // its earlier value.
                calTaskTpl.set("changestatus", "2");
            }
            // The status change is saved before any notice is sent.
            calTplHelper.save(calTaskTpls);
            for (DynamicObject needMsgTpl : calTaskTpls) {
                //发送消息
                DynamicObject chargeperson = needMsgTpl.getDynamicObject("chargeperson");
                // Templates without a charge person get their status changed but send no notice.
                if (chargeperson != null) {
                    long chargPersonId = chargeperson.getLong("id");
                    String tplNumber = needMsgTpl.getString("number");
                    String tplName = needMsgTpl.getString("name");
                    String payrollGrpNumber = payrollGrp.getString("number");
                    // The time is formatted in the current user's time zone and placed in the
                    // message text.
                    String grpModifyTimeStr = SWCInteDateTimeUtil.formatTimeWithUserZone(new Date());
                    // Each notice goes to one user and concerns one template.
                    sendUTplMessageTo((Long) needMsgTpl.getPkValue(), Collections.singletonList(chargPersonId),
                            tplNumber, tplName, payrollGrpNumber, grpModifyTimeStr);
                }
            }
        }
    }

    /**
     * 向核算任务模板负责人发送模板状态更新提醒
     */
    private void sendUTplMessageTo(Long pkId, List<Long> receviers, String tplNumber, String tplName, String grpNumber,
                                   String grpModifyTime) {
        // 发送消息
        MessageInfo message = new MessageInfo();
        // The title and body are loaded as localizable resources by key.
        message.setTitle(ResManager.loadKDString("核算任务模板状态更新提醒", "PayrollGroupOp_0", "swc-hsas-opplugin",
                new Object[0]));
        // Placeholders {0} to {3} are filled with the template number, template name, group number
        // and disable time.
        message.setContent(MessageFormat.format(ResManager.loadKDString("您负责的核算任务模板“{0}（{1}）”，所依赖的薪资核算组“{2}”使用状态变为禁用：禁用时间为{3}，可能会导致核算任务自动创建失败，建议将该核算任务模板禁用。点击下方“快速处理”链接查看核算任务模板。",
                "PayrollGroupOp_1", "swc-hsas-opplugin", new Object[0]), tplNumber, tplName, grpNumber, grpModifyTime));
        message.setUserIds(receviers);
        message.setType("message");
        message.setEntityNumber("hsas_caltasknewtpl");
        message.setBizDataId(pkId);
        // 设置内容url
        String clientUrl = UrlService.getDomainContextUrl();
        // The link opens the template's form by its primary key.
        String url = String.format("%s/index.html?formId=%s&pkId=%d&type=base", clientUrl, "hsas_caltasknewtpl", pkId);
        message.setContentUrl(url);
        // The notice is delivered through the message center channel.
        message.setNotifyType(MessageChannels.MC.toString());
        MessageCenterServiceHelper.sendMessage(message);
    }


    /**
     * Returns only the enabled templates bound to the group, limited to current history versions;
     * the selected fields are the ones the enable and disable paths read or save.
     */
    private DynamicObject[] queryTplByGrp(DynamicObject payrollGrp) {
        SWCDataServiceHelper calTplHelper = new SWCDataServiceHelper("hsas_caltasknewtpl");
        QFilter calTplFilter = new QFilter("enable", "=", "1");
        calTplFilter.and(new QFilter("payrollgrp", "=", payrollGrp.getLong("id")));
        BaseDataHisHelper.addHisCurrFilter(calTplFilter);
        return calTplHelper.query("changestatus" + ","
                + "chargeperson.id" +  ","
                + "number" + ","
                + "name", calTplFilter.toArray());
    }

}
