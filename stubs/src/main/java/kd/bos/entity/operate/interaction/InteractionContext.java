// Stand-in for the host platform: what the confirm dialog of an interaction shows.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

public class InteractionContext {

    private final Map<String, Object> custShowParameter = new HashMap<>();

    /** The form the dialog shows; the message alone is kept here. */
    public void setCustShowFormId(String custShowFormId) {
    }

    public Map<String, Object> getCustShowParameter() {
        return custShowParameter;
    }
}
