/*
 * Stand-in for the host platform's IOperateInfo: one message of an operation, for one bill.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
