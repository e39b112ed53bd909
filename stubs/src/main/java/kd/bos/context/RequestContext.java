// Stand-in for the host platform: the user and org of the request, from the case file.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long userId;

    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    /** A copy of the context, to hand to another thread. */
    public static RequestContext copy(RequestContext ctx) {
        RequestContext copy = new RequestContext();
        copy.userId = ctx.userId;
        copy.orgId = ctx.orgId;
        return copy;
    }

    /** Makes the context given the current one; there is one context in this process. */
    public static void set(RequestContext ctx) {
        CURRENT.userId = ctx.userId;
        CURRENT.orgId = ctx.orgId;
    }

    public static void copyAndSet(RequestContext ctx) {
        set(copy(ctx));
    }

    public void setCurrUserId(long userId) {
        this.userId = userId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    /**
     * A fixed value here, whereas the platform gives the id of the request's own account.
     */
    public String getAccountId() {
        return "local";
    }

    public String getTraceId() {
        return Long.toHexString(Thread.currentThread().getId());
    }
}
