/*
 * Replacement for the sibling application's MftOrderTechCreateBillServiceExt: the extension point
 * through which process plan checks can be switched off, by check name.
 */
package kd.bd.mpdm.business.ext;

import java.util.Map;

public interface MftOrderTechCreateBillServiceExt {
    Map<String, Boolean> manuInBillVal();
}
