// Stand-in for the host platform: the database a statement runs on; here every route is the one in-memory database.
package kd.bos.db;

public class DBRoute {

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
