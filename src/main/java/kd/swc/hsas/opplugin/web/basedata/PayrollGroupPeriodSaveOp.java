/*
 * Handles the confirm-change operation on a payroll group data version. When exactly one version
 * is confirmed, it sets the change status on the group's current task templates whose enable field
 * is "1". It then writes one change record per current template of that group, whether its enable
 * field is "1" or "0". Last, it sends a message to the person in charge of each template whose
 * enable field is "1". The enable-"1" query runs first because its result feeds both the change
 * records and the messages.
 */
package kd.swc.hsas.opplugin.web.basedata;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;

/**
 * 薪资核算组数据版本新增操作
 */
public class PayrollGroupPeriodSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The base handling runs first, so this plug-in's saves come after whatever the parent
        // does at the end of the transaction.
        super.endOperationTransaction(e);
        DynamicObject[] payrollGrpVs = e.getDataEntities();
        // Only a single-entity "confirmchange" call is handled; a batch of several versions, or
        // any other operation key, writes no records and sends no messages.
        if (payrollGrpVs.length == 1 && "confirmchange".equals(e.getOperationKey())) {
            modifyAndAuditPayrollGrpV(payrollGrpVs[0]);
        }
    }

    /**
     * 修改启用的核算任务模板的变更状态，查询未启用的核算任务模板，为全部模板生成核算组变更记录，
     * 并向启用模板的负责人发送消息。
     * 
     * @param payrollGrpV 薪资核算组数据版本
     */
    private void modifyAndAuditPayrollGrpV(DynamicObject payrollGrpV) {
        // Templates whose enable field is "1" are queried and saved with the new change status
        // before anything else, and this same array is reused later as the message recipients.
        DynamicObject[] enabledCalTaskTpls = queryAndModifyCalTpls(payrollGrpV);
        SWCDataServiceHelper calTplHelper = new SWCDataServiceHelper("hsas_caltasknewtpl");
        // Same query as in queryAndModifyCalTpls, but for enable "0"; these templates get change
        // records only, with no status change and no message.
        QFilter calTplFilter = new QFilter("enable", "=", "0");
        calTplFilter.and("payrollgrp", "=", payrollGrpV.getLong("boid"));
        // Restricts both template queries to the current history version of each template, so
        // older versions get no change record.
        BaseDataHisHelper.addHisCurrFilter(calTplFilter);
        DynamicObject[] disabledCalTaskTpls =
            calTplHelper.query("changestatus,chargeperson.id,number,name", calTplFilter.toArray());
        // Joins the two result arrays, enable-"1" templates first: with 2 of them and 3 with
        // enable "0", calTaskTplColl has length 5 and the "0" ones fill positions 2 to 4.
        DynamicObject[] calTaskTplColl = Arrays.copyOf(enabledCalTaskTpls,
            enabledCalTaskTpls.length + disabledCalTaskTpls.length);
        System.arraycopy(disabledCalTaskTpls, 0, calTaskTplColl, enabledCalTaskTpls.length, disabledCalTaskTpls.length);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrpchgrec");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_payrollgrpchgrec");
        DynamicObjectCollection grpEffectDys = new DynamicObjectCollection();
        // One change record per template, all sharing the group's boid and the version's bsed
        // date; an empty template list saves an empty collection.
        for (DynamicObject calTaskTpl : calTaskTplColl) {
            DynamicObject grpEffectDy = dataEntityType.createInstance();
            grpEffectDy.set("payrollgrp", payrollGrpV.getLong("boid"));
            grpEffectDy.set("caltasknewtpl", calTaskTpl.getLong("id"));
            grpEffectDy.set("createtime", new Date());
            // The creator is the user running this request, not the owner of the template.
            grpEffectDy.set("creator", RequestContext.get().getCurrUserId());
            grpEffectDy.set("payrollgrpvbred", payrollGrpV.getDate("bsed"));
            grpEffectDys.add(grpEffectDy);
        }
        // Saved in one call for the whole collection before any message is sent.
        helper.save(grpEffectDys);
        // Only the enable-"1" templates are passed, so owners of enable-"0" templates are not
        // notified.
        sendMsg(payrollGrpV, enabledCalTaskTpls);
    }

    /**
     * 查询启用的核算任务模板，修改其变更状态。
     * 
     * @param payrollGrpV 薪资核算组数据版本
     * @return 启用的核算任务模板
     */
    private DynamicObject[] queryAndModifyCalTpls(DynamicObject payrollGrpV) {
        SWCDataServiceHelper calTplHelper = new SWCDataServiceHelper("hsas_caltasknewtpl");
        QFilter calTplFilter = new QFilter("enable", "=", "1");
        calTplFilter.and("payrollgrp", "=", payrollGrpV.getLong("boid"));
        BaseDataHisHelper.addHisCurrFilter(calTplFilter);
        // Loads only the fields needed here and by sendMsg: the status to update, the person in
        // charge, and the number and name used in the message text.
        DynamicObject[] calTaskTpls = calTplHelper.query("changestatus,chargeperson.id,number,name", calTplFilter.toArray());
        for (DynamicObject calTaskTpl : calTaskTpls) {
            // Every matching template gets the same value "1" whatever its previous change status
            // was.
            calTaskTpl.set("changestatus", "1");
        }
        calTplHelper.save(calTaskTpls);
        return calTaskTpls;
    }

    /**
     * 发送消息至核算任务模板负责人。
     * 
     * @param payrollGrpV 薪资核算组数据版本
     * @param calTaskTpls 需要推送的核算任务模板
     */
    private void sendMsg(DynamicObject payrollGrpV, DynamicObject[] calTaskTpls) {
        for (DynamicObject needMsgTpl : calTaskTpls) {
            // Templates with no person in charge are skipped; no message is sent for them.
            DynamicObject chargeperson = needMsgTpl.getDynamicObject("chargeperson");
            if (chargeperson != null) {
                long chargPersonId = chargeperson.getLong("id");
                String tplNumber = needMsgTpl.getString("number");
                String tplName = needMsgTpl.getString("name");
                String payrollGrpNumber = payrollGrpV.getString("number");
                // The effective date is formatted with the bsed field settings of the
                // hsas_payrollgrp entity. The modify time uses the current time in the user's time
                // zone and is taken again for each template.
                String grpBredStr = HRInteDateTimeUtil.formatDate("hsas_payrollgrp", "bsed", payrollGrpV.getDate("bsed"));
                String grpModifyTimeStr = SWCInteDateTimeUtil.formatTimeWithUserZone(new Date());
                // Each template gets its own message with a single receiver. The version's primary
                // key must be a Long or the cast fails.
                sendUTplMessageTo((Long)payrollGrpV.getPkValue(), Collections.singletonList(chargPersonId), tplNumber, tplName,
                    payrollGrpNumber, grpBredStr, grpModifyTimeStr);
            }
        }
    }

    /**
     * 消息发送操作
     * 
     * @param pkId 薪资核算组数据版本主键
     * @param receviers 接收人的ID
     * @param tplNumber 核算任务模板编码
     * @param tplName 核算任务模板名称
     * @param grpNumber 薪资核算组编码
     * @param grpBred 版本生效日期
     * @param grpModifyTime 当前修改的时间
     */
    private void sendUTplMessageTo(Long pkId, List<Long> receviers, String tplNumber, String tplName, String grpNumber,
        String grpBred, String grpModifyTime) {
        MessageInfo message = new MessageInfo();
        // The title and content come from localised resources under these keys in the
        // swc-hsas-opplugin project.
        message.setTitle(ResManager.loadKDString("核算任务模板数据更新提醒", "PayrollGroupPeriodSaveOp_0", "swc-hsas-opplugin", new Object[0]));
        message.setContent(MessageFormat
            .format(ResManager.loadKDString(
                "您负责的核算任务模板“{0}（{1}）”，所依赖的薪资核算组“{2}”新增数据版本：生效日期为{3}，变更时间为{4}，请根据实际情况确定是否要对该核算任务"
                    + "模板进行变更。点击下方“快速处理”链接查看薪资核算组变更详情。",
                "PayrollGroupPeriodSaveOp_1", "swc-hsas-opplugin", new Object[0]),
                new Object[] {tplNumber, tplName, grpNumber, grpBred, grpModifyTime}));
        message.setUserIds(receviers);
        message.setType("message");
        // The entity number and business id tie the message to the payroll group data version, so
        // the message center can open that record.
        message.setEntityNumber("hsas_payrollgrp");// 业务实体标识
        message.setBizDataId(pkId);// 业务数据id
        message.setMessageTag(ResManager.getLocaleString("通知", "PayrollGroupPeriodSaveOp_2", "swc-hsas-opplugin"));
        String clientUrl = UrlService.getDomainContextUrl();
        // Builds the quick-handle link from the domain context URL, with formId hsas_payrollgrp,
        // the version key as pkId and type=base. For pkId 123 the query part is
        // "formId=hsas_payrollgrp&pkId=123&type=base".
        String url = String.format("%s/index.html?formId=%s&pkId=%d&type=base", clientUrl, "hsas_payrollgrp", pkId);
        message.setContentUrl(url);// 设置客户端url地址
        // Sent only through the message center channel.
        message.setNotifyType(MessageChannels.MC.toString());// 设置通知渠道
        MessageCenterServiceHelper.sendMessage(message);
    }

}
