/*
 * Stand-in for the host platform's ExtendedDataEntity: a bill handed to a validator, with its
 * place in the operation's batch.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final Map<String, Object> values = new HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** A value kept with the bill for this run, such as a converted bill's "ConvertSource" rows. */
    public Object getValue(String key) {
        return values.get(key);
    }

    /** Sets a field of the bill. */
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    /** Host side: keeps a value with the bill for this run. */
    public void putValue(String key, Object value) {
        values.put(key, value);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }
}
