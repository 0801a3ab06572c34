/*
 * Stand-in for the host platform's MainEntityType: the type of a bill, by its entity name; its
 * primary key is "id".
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public IDataEntityProperty getPrimaryKey() {
        return () -> "id";
    }

    /** The header fields: those the bills of this type in the store hold, entries aside. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicObject bill : Store.readAll(getName())) {
            for (Map.Entry<String, Object> value : bill.getValues().entrySet()) {
                if (!(value.getValue() instanceof DynamicObjectCollection)) {
                    fields.put(value.getKey(), value::getKey);
                }
            }
        }
        return fields;
    }

    @Override
    public String toString() {
        return getName();
    }
}
