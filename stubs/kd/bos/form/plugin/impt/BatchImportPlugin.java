/*
 * Stand-in for the host platform's BatchImportPlugin: an import plug-in; the host (host.Imports)
 * calls it in the platform's order.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.ImportStartData;

public class BatchImportPlugin {
    private String billFormId;

    /** Host side: the bill type being imported. */
    public void initialize(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getDefaultImportType() {
        return ImportStartData.ImportStartTypeEnum.NEW.getType();
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }

    public String getDefaultKeyFields() {
        return "billno";
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Host side: runs beforeSave. */
    public void runBeforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        beforeSave(billdatas, logger);
    }
}
