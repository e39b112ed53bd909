// Stand-in for the platform layer: JSON helpers.
package kd.swc.hsbp.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class SWCJSONUtils {

    private SWCJSONUtils() {
    }

    /** A JSON object's members, their values as text. */
    public static Map<String, String> convertJSONObjectToMap(String json) {
        JSONObject obj = JSON.parseObject(json);
        Map<String, String> map = new LinkedHashMap<>();
        obj.forEach((key, value) -> map.put(key, value == null ? null : String.valueOf(value)));
        return map;
    }
}
