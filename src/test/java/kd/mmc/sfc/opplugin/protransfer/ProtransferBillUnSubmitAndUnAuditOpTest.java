/*
 * Unaudits an audited transfer bill from a one-record inline fixture and expects its status to go
 * from C back to A.
 */
package kd.mmc.sfc.opplugin.protransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class ProtransferBillUnSubmitAndUnAuditOpTest {
    @Test
    void unauditReturnsBillToSaved() {
        // With no @BeforeEach, the test clears the store itself before loading its fixture.
        Store.clear();
        Store.load("{\"sfc_protransferbill\":[{\"id\":1,\"billno\":\"PT-1\",\"billstatus\":\"C\"}]}");
        assertTrue(OperationServiceHelper.executeOperate("unaudit", "sfc_protransferbill", new Object[] {1L}, OperateOption.create()).isSuccess());
        assertEquals("A", Store.read("sfc_protransferbill", 1L).getString("billstatus"));
    }
}
