// Stand-in for the host platform: what the confirm dialog of an interaction shows.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

public class InteractionContext {

    private String custShowFormId;

    private final Map<String, Object> custShowParameter = new HashMap<>();

    public String getCustShowFormId() {
        return custShowFormId;
    }

    public void setCustShowFormId(String custShowFormId) {
        this.custShowFormId = custShowFormId;
    }

    public Map<String, Object> getCustShowParameter() {
        return custShowParameter;
    }
}
