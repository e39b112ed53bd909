// Stand-in for the host platform: the workflow knows the business keys that the case says are in process.
package kd.bos.servicehelper.workflow;

import kd.bos.host.Case;

public final class WorkflowServiceHelper {

    private WorkflowServiceHelper() {
    }

    public static boolean inProcess(String businessKey) {
        return Case.WORKFLOW.contains(businessKey);
    }

    /** Ends the process of the business key. */
    public static void abandonByBusienssKey(String businessKey) {
        Case.WORKFLOW.remove(businessKey);
    }
}
