/*
 * Stand-in for the host platform's EntityMetadataCache: the type of a bill, by its entity name.
 */
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(entityName);
    }
}
