/*
 * Stand-in for the host platform's ImportLogger: the messages of an import by sheet row, and its
 * counts of failed bills and rows.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> messages = new ArrayList<>();
    private int failed;
    private int totalRows;

    public void log(int rowIndex, String message) {
        messages.add("row " + rowIndex + ": " + message);
    }

    public void log(int rowIndex, Throwable throwable) {
        log(rowIndex, throwable.toString());
    }

    public void fail() {
        failed++;
    }

    public void signTotalRow(int rows) {
        totalRows += rows;
    }

    /** Host side: the messages logged. */
    public List<String> getMessages() {
        return messages;
    }

    /** Host side: the bills failed and the rows they took. */
    public int getFailed() {
        return failed;
    }

    public int getTotalRows() {
        return totalRows;
    }
}
