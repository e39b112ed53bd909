/*
 * Sends message-center notices about on-hold bills to each bill's creator. dispatchSendMsgTask
 * keeps only bills whose msgstatus equals SEND and reloads them by id to get the creator, person
 * and dates. It then sends one message per stored bill. getTitle and getContent choose localized
 * text by message type; any type other than stop-pay and release gets the submit wording with
 * start and end dates.
 */
package kd.swc.hsas.business.onhold.helper;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 停缓发单的消息：单据设置了发送消息（msgstatus 为 1）时，通知单据的创建人
 */
public final class OnHoldMsgHelper {

    private static final String SEND = "1";

    private OnHoldMsgHelper() {
    }

    /**
     * 按操作发送停缓发单的消息
     *
     * @param msgType onholdbillsubmit、onholdbillstoppay 或 onholdbillrelease
     * @param bills 停缓发单
     */
    public static void dispatchSendMsgTask(String msgType, DynamicObject[] bills) {
        Set<Long> ids = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            // The flag is read from the passed objects, while the message data comes from a fresh
            // query, so the passed bills need only id and msgstatus.
            if (SEND.equals(bill.getString("msgstatus"))) {
                ids.add(bill.getLong("id"));
            }
        }
        // With no flagged bill, no query runs and no message is sent.
        if (ids.isEmpty()) {
            return;
        }
        DynamicObject[] stored = new SWCDataServiceHelper("hsas_onholdbill").query("id,creator,person,startdate,enddate",
            new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject bill : stored) {
            String name = bill.getString("person.name");
            // Uses person.person.name when person.name yields null.
            if (name == null) {
                name = bill.getString("person.person.name");
            }
            MessageInfo message = new MessageInfo();
            message.setTitle(getTitle(msgType));
            // Placeholders {0} to {3} are name, employee number, start date and end date. The
            // stop-pay and release texts use only {0} and {1}, so the dates do not appear there.
            message.setContent(MessageFormat.format(getContent(msgType), name, bill.getString("person.empnumber"),
                SWCDateTimeUtils.formatDate(bill.getDate("startdate")), SWCDateTimeUtils.formatDate(bill.getDate("enddate"))));
            // Each message has exactly one recipient, the bill's creator.
            message.setUserIds(Collections.singletonList(bill.getLong("creator.id")));
            message.setType("message");
            message.setEntityNumber("hsas_onholdbill");
            message.setBizDataId(bill.getLong("id"));
            message.setNotifyType(MessageChannels.MC.toString());
            MessageCenterServiceHelper.sendMessage(message);
        }
    }

    private static String getTitle(String msgType) {
        switch (msgType) {
            case "onholdbillstoppay":
                return ResManager.loadKDString("停发通知", "OnHoldMsgHelper_0", "swc-hsas-business");
            case "onholdbillrelease":
                return ResManager.loadKDString("解扣通知", "OnHoldMsgHelper_1", "swc-hsas-business");
            default:
                return ResManager.loadKDString("停缓发通知", "OnHoldMsgHelper_2", "swc-hsas-business");
        }
    }

    private static String getContent(String msgType) {
        switch (msgType) {
            case "onholdbillstoppay":
                return ResManager.loadKDString("{0}（{1}）的薪资已停发。", "OnHoldMsgHelper_3", "swc-hsas-business");
            case "onholdbillrelease":
                return ResManager.loadKDString("{0}（{1}）的薪资已解除停缓发，恢复发放。", "OnHoldMsgHelper_4", "swc-hsas-business");
            default:
                return ResManager.loadKDString("{0}（{1}）的薪资自{2}起暂停发放，至{3}止。", "OnHoldMsgHelper_5", "swc-hsas-business");
        }
    }
}
