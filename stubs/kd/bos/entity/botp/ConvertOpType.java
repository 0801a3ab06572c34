/*
 * Stand-in for the host platform's ConvertOpType: whether a conversion pushes from the source or
 * draws into an existing target bill.
 */
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push, BeforeDraw
}
