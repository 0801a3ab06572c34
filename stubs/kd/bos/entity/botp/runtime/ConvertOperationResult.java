/*
 * Stand-in for the host platform's ConvertOperationResult: whether a conversion built target
 * bills, and the bills it built.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {
    private final List<DynamicObject> targets = new ArrayList<>();
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private String message = "";

    public boolean isSuccess() {
        return !targets.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** Host side: the message of a failed conversion. */
    public void setMessage(String message) {
        this.message = message;
    }

    /** The target bills built, their references filled in by the given reader. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> referenceLoader, MainEntityType mainType) {
        referenceLoader.accept(targets.toArray(), mainType);
        return new ArrayList<>(targets);
    }

    /** Host side: the target bills built, not yet saved. */
    public List<DynamicObject> getTargets() {
        return targets;
    }
}
