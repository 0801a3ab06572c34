/*
 * Stand-in for the host platform's ConvertOperationResult: whether a conversion built target
 * bills, and the bills it built.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertOperationResult {
    private final List<DynamicObject> targets = new ArrayList<>();
    private String message = "";

    public boolean isSuccess() {
        return !targets.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    /** Host side: the message of a failed conversion. */
    public void setMessage(String message) {
        this.message = message;
    }

    /** Host side: the target bills built, not yet saved. */
    public List<DynamicObject> getTargets() {
        return targets;
    }
}
