/*
 * Replacement for the sibling application's ManuftechUtil (not the shop-floor application's own
 * class of that name): the fields that operations creating orders from process plans load.
 */
package kd.bd.mpdm.common.manuftech;

import java.util.Arrays;

import kd.bos.entity.plugin.PreparePropertysEventArgs;

public final class ManuftechUtil {
    private ManuftechUtil() {
    }

    public static void setEntityColumn(PreparePropertysEventArgs e) {
        e.getFieldKeys().addAll(Arrays.asList("mftentryseq", "material", "oprentryentity.oprstatus", "oprentryentity.machiningtype",
                "oprentryentity.oprqty", "oprentryentity.oprparent", "oprentryentity.oprno"));
    }
}
