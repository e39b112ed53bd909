// Stand-in for the host platform: the session's open form views; an operation started from a case file has none.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public final class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new HashMap<>();

    private boolean requestThread;

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void setRequestThread(boolean requestThread) {
        this.requestThread = requestThread;
    }

    public IFormView getView(String pageId) {
        return views.get(pageId);
    }
}
