package kd.mmc.sfc.opplugin.processreport;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 工序汇报单-保存操作插件
 */
public class ProcessReportSaveOp extends AbstractOperationServicePlugIn {
}
