// Stand-in for the platform layer: JSON text to objects.
package kd.swc.hsbp.common.util;

import java.io.IOException;
import java.util.Collection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public final class SWCJSONUtils {

    private SWCJSONUtils() {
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
