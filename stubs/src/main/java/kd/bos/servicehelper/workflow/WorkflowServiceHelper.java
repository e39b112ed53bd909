// Stand-in for the host platform: the workflow service; a business key is in process when the case says so.
package kd.bos.servicehelper.workflow;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Case;

public final class WorkflowServiceHelper {

    private WorkflowServiceHelper() {
    }

    public static boolean inProcess(String businessKey) {
        return Case.WORKFLOW.contains(businessKey);
    }

    /** Ends the process of the business key; the abandonment is recorded as sent. */
    public static void abandonByBusienssKey(String businessKey) {
        if (!Case.WORKFLOW.remove(businessKey)) {
            throw new IllegalStateException("no process for business key " + businessKey);
        }
        Map<String, Object> sent = new HashMap<>();
        sent.put("workflow", "abandon");
        sent.put("businessKey", businessKey);
        Case.send(sent);
    }
}
