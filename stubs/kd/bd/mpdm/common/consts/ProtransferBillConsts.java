/*
 * Replacement for the sibling application's ProtransferBillConsts. A transfer type is two digits,
 * the out operation's kind then the in operation's (ManftechToProTransBillOp.setTransferType):
 * 1 for machining type 1001, 2 for 1003, 3 for 1002; the last two are the outsourced kinds.
 * OUT_TRANSFERTYPE: transfers out of an outsourced operation; OUT_REVERSE_TRANSFERTYPE: transfers
 * into one, which a reverse transfer undoes.
 */
package kd.bd.mpdm.common.consts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ProtransferBillConsts {
    public static final List<String> OUT_TRANSFERTYPE = Collections.unmodifiableList(Arrays.asList("21", "22", "23", "31", "32", "33"));
    public static final List<String> OUT_REVERSE_TRANSFERTYPE = Collections.unmodifiableList(Arrays.asList("12", "13", "22", "23", "32", "33"));

    private ProtransferBillConsts() {
    }
}
