/*
 * Stand-in for the host platform's CommonParam: named parameters of a distributed-transaction
 * branch.
 */
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;

public class CommonParam extends LinkedHashMap<String, Object> {
}
