// Stand-in for the host platform: a named lock, held in-process; closing it releases it.
package kd.bos.dlock;

import java.util.HashSet;
import java.util.Set;

public class DLock implements AutoCloseable {

    private static final Set<String> HELD = new HashSet<>();

    private final String key;

    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the lock when no one holds it; there is no one else to wait for here. */
    public boolean tryLock(long timeoutMillis) {
        synchronized (HELD) {
            locked = HELD.add(key);
            return locked;
        }
    }

    public void unlock() {
        synchronized (HELD) {
            if (locked) {
                HELD.remove(key);
                locked = false;
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
