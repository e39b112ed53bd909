// Stand-in for the host platform: opens transactions; all of them are one kind here.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
