/*
 * Stand-in for the host platform's SourceBillReport: how the conversion of one source bill went.
 */
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final boolean success;
    private final String failMessage;

    public SourceBillReport(boolean success, String failMessage) {
        this.success = success;
        this.failMessage = failMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
