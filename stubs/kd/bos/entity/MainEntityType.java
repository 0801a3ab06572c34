/*
 * Stand-in for the host platform's MainEntityType: the type of a bill, by its entity name; its
 * primary key is "id"; its header fields are those its stored bills hold and those declared for it
 * (the header columns of an import sheet).
 */
package kd.bos.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private static final Map<String, Set<String>> DECLARED = new HashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public IDataEntityProperty getPrimaryKey() {
        return () -> "id";
    }

    /** Declares header fields of an entity that its stored bills may not hold. */
    public static void declareFields(String entity, Collection<String> fields) {
        DECLARED.computeIfAbsent(entity, k -> new LinkedHashSet<>()).addAll(fields);
    }

    /** The header fields: those the bills of this type in the store hold, entries aside, and those declared. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (String field : DECLARED.getOrDefault(getName(), new LinkedHashSet<>())) {
            fields.put(field, () -> field);
        }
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
