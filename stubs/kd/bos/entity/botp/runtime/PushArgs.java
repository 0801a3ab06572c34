/*
 * Stand-in for the host platform's PushArgs: what to convert into what.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private List<ListSelectedRow> selectedRows = new ArrayList<>();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** Accepted as given: the stand-in checks no rights. */
    public void setHasRight(boolean hasRight) {
    }

    /** Accepted as given: the stand-in has one rule per source and target (plugins.json). */
    public void setRuleId(String ruleId) {
    }

    /** Accepted as given: the stand-in always reports per source bill. */
    public void setBuildConvReport(boolean buildConvReport) {
    }
}
