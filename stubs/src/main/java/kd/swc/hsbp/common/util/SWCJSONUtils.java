// Stand-in for the platform layer: JSON helpers.
package kd.swc.hsbp.common.util;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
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

    /** Reads a JSON array as a list of the element class, or a JSON object as the class given. */
    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<?> type, Class<?> elementType) throws IOException {
        try {
            if (Collection.class.isAssignableFrom(type)) {
                return (T) JSON.parseArray(json, elementType);
            }
            return (T) JSON.parseObject(json, type);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
