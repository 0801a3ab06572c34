/*
 * Stand-in for the host platform's BFRowLinkDownNode: a source row that rows of other bills were
 * made from.
 */
package kd.bos.entity.botp.runtime;

public class BFRowLinkDownNode {
    private final BFRowId rowId;

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }
}
