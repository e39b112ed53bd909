// Stand-in for the host platform: thrown by a plug-in to ask the user to confirm; the operation stops and is run
// again with the answer.
package kd.bos.entity.operate.interaction;

public class KDInteractionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDInteractionException(String sponsor, InteractionContext context) {
        super("confirm required by " + sponsor + ": " + context.getCustShowParameter().get("message"));
    }
}
