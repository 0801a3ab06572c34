/*
 * Stand-in for the host platform's QCP: the names of QFilter's compare operators.
 */
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
