// Stand-in for the host platform: the ORM; new ids come from the store's one sequence.
package kd.bos.orm;

import kd.bos.host.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.nextId();
    }
}
