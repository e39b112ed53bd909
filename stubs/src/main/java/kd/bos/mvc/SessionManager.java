// Stand-in for the host platform: the session's open form views, one for each page that the case file's pages section
// names.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.Case;

public final class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private boolean requestThread;

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void setRequestThread(boolean requestThread) {
        this.requestThread = requestThread;
    }

    public IFormView getView(String pageId) {
        synchronized (Case.PAGES) {
            return Case.PAGES.containsKey(pageId) ? () -> pageId : null;
        }
    }
}
