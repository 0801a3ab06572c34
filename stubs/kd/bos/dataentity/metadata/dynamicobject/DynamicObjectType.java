/*
 * Stand-in for the host platform's DynamicObjectType: the name of a bill, entry or basedata type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
