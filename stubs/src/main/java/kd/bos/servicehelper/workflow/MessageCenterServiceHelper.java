// Stand-in for the host platform: the message centre records each message sent.
package kd.bos.servicehelper.workflow;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Case;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {

    private MessageCenterServiceHelper() {
    }

    public static Long sendMessage(MessageInfo message) {
        Map<String, Object> sent = new LinkedHashMap<>(message.getValues());
        sent.put("kind", "message");
        Case.send(sent);
        return (long) Case.SENT.size();
    }
}
