// Stand-in for the host platform: a message for the message centre.
package kd.bos.workflow.engine.msg.info;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageInfo {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The message's values by name, as the message centre records them. */
    public Map<String, Object> getValues() {
        return values;
    }

    public void setTitle(String title) {
        values.put("title", title);
    }

    public void setContent(String content) {
        values.put("content", content);
    }

    public void setUserIds(List<Long> userIds) {
        values.put("userIds", userIds);
    }

    public void setType(String type) {
        values.put("type", type);
    }

    public void setEntityNumber(String entityNumber) {
        values.put("entityNumber", entityNumber);
    }

    public void setBizDataId(Long bizDataId) {
        values.put("bizDataId", bizDataId);
    }

    public void setNotifyType(String notifyType) {
        values.put("notifyType", notifyType);
    }
}
