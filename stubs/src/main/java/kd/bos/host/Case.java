// Stand-in for the host platform: what a case file sets for the host's other services (the business keys in
// workflow, the entities and orgs denied to the user, the application caches, the open forms' page caches) and what
// the run sent.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public final class Case {

    public static final Set<String> WORKFLOW = new HashSet<>();

    public static final Set<String> DENIED = new HashSet<>();

    public static final List<Map<String, Object>> SENT = new ArrayList<>();

    /** The objects that the case hands in to the operation, as a form would. */
    public static final List<DynamicObject> HANDED = new ArrayList<>();

    /** The application caches by name, in memory: what the forms put there before the operation, and what it adds. */
    public static final Map<String, Map<String, Object>> CACHE = new HashMap<>();

    /** The page caches of the open forms by page id, each value held as the JSON text the form put there. */
    public static final Map<String, Map<String, Object>> PAGES = new HashMap<>();

    private Case() {
    }

    public static void clear() {
        WORKFLOW.clear();
        DENIED.clear();
        SENT.clear();
        HANDED.clear();
        CACHE.clear();
        PAGES.clear();
    }

    /** Records a message or MQ publication, and prints it to standard error. */
    public static void send(Map<String, Object> message) {
        SENT.add(message);
        System.err.println("SENT " + message);
    }
}
