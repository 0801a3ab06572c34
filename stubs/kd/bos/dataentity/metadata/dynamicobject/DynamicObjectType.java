/*
 * Stand-in for the host platform's DynamicObjectType: the name of a bill, entry or basedata type,
 * and the properties of a record (those it holds).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    private final List<IDataEntityProperty> properties = new ArrayList<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** Host side: a type with the named properties. */
    public DynamicObjectType(String name, Collection<String> propertyNames) {
        this.name = name;
        for (String propertyName : propertyNames) {
            properties.add(() -> propertyName);
        }
    }

    public List<IDataEntityProperty> getProperties() {
        return properties;
    }

    public String getName() {
        return name;
    }
}
