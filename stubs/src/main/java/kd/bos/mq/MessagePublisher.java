// Stand-in for the host platform: publishes to one queue; a message published is recorded with the case.
package kd.bos.mq;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.Case;

public class MessagePublisher {

    private final String region;

    private final String queue;

    private boolean closed;

    public MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    public void publish(Object message) {
        if (closed) {
            throw new IllegalStateException("publisher closed");
        }
        Map<String, Object> sent = new LinkedHashMap<>();
        sent.put("channel", "mq");
        sent.put("region", region);
        sent.put("queue", queue);
        sent.put("message", message);
        Case.send(sent);
    }

    /** Published with the transaction of the operation; the stand-in records it at once. */
    public void publishInDbTranscation(String region, Object message) {
        publish(message);
    }

    public void close() {
        closed = true;
    }
}
