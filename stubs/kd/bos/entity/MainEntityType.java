/*
 * Stand-in for the host platform's MainEntityType: the type of a bill, by its entity name.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    @Override
    public String toString() {
        return getName();
    }
}
