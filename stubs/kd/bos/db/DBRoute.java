/*
 * Stand-in for the host platform's DBRoute: names the database a statement goes to. The
 * in-memory store holds every route's tables, so the name is only carried along.
 */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
