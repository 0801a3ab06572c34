/*
 * Stand-in for the host platform's AbstractConvertPlugIn: a conversion plug-in; the host
 * (host.Conversions) calls its events in the platform's order.
 */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {
    private MainEntityType tgtMainType;
    private ConvertOpType opType;

    /** Host side: the target bill type and the kind of conversion. */
    public void initialize(String target, ConvertOpType opType) {
        this.tgtMainType = new MainEntityType(target);
        this.opType = opType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public ConvertOpType getOpType() {
        return opType;
    }

    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
