// Stand-in for the host platform: the session's open form views, one for each page that the case file's pages section
// names.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.Case;

public final class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** Marks the thread as one serving a request; one thread serves every operation here. */
    public void setRequestThread(boolean requestThread) {
    }

    public IFormView getView(String pageId) {
        synchronized (Case.PAGES) {
            return Case.PAGES.containsKey(pageId) ? () -> pageId : null;
        }
    }
}
