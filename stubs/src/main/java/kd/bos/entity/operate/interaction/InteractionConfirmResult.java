// Stand-in for the host platform: the answers a user gave to an operation's confirm dialogs, by sponsor.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class InteractionConfirmResult {

    private final Map<String, String> results = new HashMap<>();

    /** Reads {"sponsor": "Yes"}; an empty text gives no answers. */
    public static InteractionConfirmResult fromJsonString(String text) {
        InteractionConfirmResult result = new InteractionConfirmResult();
        if (text != null && !text.trim().isEmpty()) {
            JSONObject json = JSON.parseObject(text);
            json.forEach((key, value) -> result.results.put(key, value == null ? null : value.toString()));
        }
        return result;
    }

    public Map<String, String> getResults() {
        return results;
    }
}
