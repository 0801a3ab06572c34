/*
 * Stand-in for the host platform's OperationResult: whether an operation succeeded, the ids of
 * the bills it went through for, and its messages.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message = "";
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> infos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    /** Host side: records a message for a bill. */
    public void addInfo(Object pkValue, String text) {
        infos.add(new IOperateInfo() {
            @Override
            public String getMessage() {
                return text;
            }

            @Override
            public Object getPkValue() {
                return pkValue;
            }
        });
    }
}
