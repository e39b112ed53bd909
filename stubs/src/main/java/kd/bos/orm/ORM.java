// Stand-in for the host platform: the ORM's id generator; new ids come from the store's one sequence.
package kd.bos.orm;

import kd.bos.db.DB;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return DB.genLongId(entityName);
    }

    public long[] genLongIds(String entityName, int count) {
        return DB.genLongIds(entityName, count);
    }
}
