/*
 * Stand-in for the host platform's BusinessDataReader: fills in the records that bills refer to.
 * The in-memory store hands out references as whole records already, so nothing is left to load.
 */
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
    }
}
