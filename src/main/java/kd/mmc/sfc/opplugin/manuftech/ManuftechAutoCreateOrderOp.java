/*
 * Operation plug-in that lets ManuftechUtil.setEntityColumn choose which fields the operation
 * loads. At the start of the transaction it reads the data entities and parses the operateOption
 * variable as a JSON array of Long ids.
 */
package kd.mmc.sfc.opplugin.manuftech;

import com.alibaba.fastjson.JSON;

import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManuftechAutoCreateOrderOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ManuftechAutoCreateOrderOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        ManuftechUtil.setEntityColumn(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        e.getDataEntities();
        // operateOption is expected to hold a JSON array of entry ids, read here as Long values.
        String optionValue = this.getOption().getVariableValue("operateOption");
        JSON.parseArray(optionValue, Long.class);
    }
}
