// Stand-in for the platform layer: the product line's thread pools; a task runs on a thread of its own and is
// waited for, so that its work is done when the operation ends.
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.Executor;

public final class SWCThreadPoolFactory {

    private static final Executor COMMON_ASYNC = task -> {
        Thread thread = new Thread(task, "swc-common-async");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    };

    private SWCThreadPoolFactory() {
    }

    public static Executor getCommonAsyncThreadpool() {
        return COMMON_ASYNC;
    }
}
