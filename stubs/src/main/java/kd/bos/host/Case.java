// Stand-in for the host platform: what a case file sets for the host's other services (the business keys in
// workflow, the entities and orgs denied to the user, the application caches) and what the run sent.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Case {

    public static final Set<String> WORKFLOW = new HashSet<>();

    public static final Set<String> DENIED = new HashSet<>();

    public static final List<Map<String, Object>> SENT = new ArrayList<>();

    /** The application caches by name, in memory: what the forms put there before the operation, and what it adds. */
    public static final Map<String, Map<String, Object>> CACHE = new HashMap<>();

    private Case() {
    }

    public static void clear() {
        WORKFLOW.clear();
        DENIED.clear();
        SENT.clear();
        CACHE.clear();
    }

    /** Records a message or MQ publication, and prints it to standard error. */
    public static void send(Map<String, Object> message) {
        SENT.add(message);
        System.err.println("SENT " + message);
    }
}
