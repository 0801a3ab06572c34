/*
 * Pushes stored plan 104 from sfc_manftech into four target entities through ConvertServiceHelper
 * and checks the converted bills field by field. Before each test the store is cleared and
 * reloaded from the manftech-convert.json resource, so no test sees another's writes. args builds
 * the push request, push runs it, fails fast on an unsuccessful result and returns the targets,
 * and field turns one column of an entry collection into a list whose string form is compared with
 * literals.
 */
package kd.mmc.sfc.opplugin.manuftech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Conversions;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

class ManftechConvertTest {
    @BeforeEach
    void load() throws IOException {
        // Clearing before loading drops records that an earlier test's conversion saved, which
        // would otherwise change later results.
        Store.clear();
        // The "\\A" delimiter makes Scanner return the whole stream as one token; a missing
        // resource gives a null stream that Scanner rejects, and an empty one makes next() throw
        // NoSuchElementException.
        try (InputStream in = getClass().getResourceAsStream("/manftech-convert.json"); Scanner s = new Scanner(in, "UTF-8")) {
            Store.load(s.useDelimiter("\\A").next());
        }
    }

    /**
     * The source entity and the single selected row, bill 104, are fixed, so only the target
     * entity changes between tests.
     */
    private static PushArgs args(String target) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("sfc_manftech");
        args.setTargetEntityNumber(target);
        args.getSelectedRows().add(new ListSelectedRow(104L));
        return args;
    }

    private static List<DynamicObject> push(String target) {
        // Asserting success with the result message reports why a conversion failed, instead of
        // failing later on get(0) of an empty list.
        ConvertOperationResult result = ConvertServiceHelper.push(args(target));
        assertTrue(result.isSuccess(), result.getMessage());
        return result.getTargets();
    }

    private static List<Object> field(DynamicObjectCollection rows, String key) {
        List<Object> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object v = row.get(key);
            // Reference fields are read as DynamicObject and replaced by their primary key, so a
            // column prints as "[61005]"; unset values stay null and print as "null", as in
            // "[null, 3, null]".
            list.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return list;
    }

    @Test
    void newPlanKeepsUsedSequenceAsDefaultWithHeaderQuantitiesAndReplannedOperations() {
        DynamicObject plan = push("sfc_manftech").get(0);
        DynamicObjectCollection sequences = plan.getDynamicObjectCollection("proentryentity");
        // Only sequence "1" is kept, and it is the default type "A"; compareTo is used for
        // quantities so that a scale difference such as 20 against 20.00 does not fail as
        // BigDecimal.equals would.
        assertEquals("[1]", field(sequences, "processseq").toString());
        assertEquals("A", sequences.get(0).getString("processseqtype"));
        assertEquals(0, new BigDecimal("20").compareTo(sequences.get(0).getBigDecimal("baseprocessseqqty")));
        assertEquals(plan.getDate("planstarttime"), sequences.get(0).getDate("processplanbegintime"));
        DynamicObjectCollection operations = plan.getDynamicObjectCollection("oprentryentity");
        assertEquals(0, new BigDecimal("40").compareTo(operations.get(0).getBigDecimal("oprqty")));
        // signum checks for zero whatever the scale of the stored total.
        assertEquals(0, operations.get(0).getBigDecimal("oprtotalinqty").signum());
    }

    @Test
    void reportGetsQualityOrgCoProductsAndActivitiesAndDrawsOnlyFromItsOrg() {
        DynamicObject report = push("sfc_processreportbill").get(0);
        assertNotNull(report.getDate("bookdate"));
        DynamicObjectCollection rows = report.getDynamicObjectCollection("sumentry");
        // Of the three summary rows only the second gets quality org 3, and positions in this list
        // match positions in rows.
        assertEquals("[null, 3, null]", field(rows, "qualityorg").toString());
        assertEquals("[61005]", field(rows.get(0).getDynamicObjectCollection("otherproductentity"), "srcorderentryid2").toString());
        assertEquals("[9901]", field(rows.get(0).getDynamicObjectCollection("repsubentryentity"), "repactivity").toString());

        // Passing stored report 20 to Conversions.convert with the same push arguments must fail,
        // which checks that drawing is limited to the report's own org.
        assertFalse(Conversions.convert(args("sfc_processreportbill"), Store.read("sfc_processreportbill", 20L), OperateOption.create()).isSuccess());
    }

    @Test
    void transferBillTakesOperationsWithQuantityLeftAndLinksNextOperation() {
        DynamicObject bill = push("sfc_protransferbill").get(0);
        DynamicObjectCollection out = bill.getDynamicObjectCollection("outentryentity");
        // The two outbound rows are for operations 0010 and 0020, and every later list is read in
        // that same row order.
        assertEquals("[0010, 0020]", field(out, "outprocess").toString());
        assertEquals("[12, 23]", field(out, "transfertype").toString());
        assertEquals("[1011, null]", field(out, "inspectiontype").toString());
        assertEquals("[null, 3]", field(out, "qualityorg").toString());
        assertEquals(0, new BigDecimal("6").compareTo(out.get(0).getBigDecimal("transferbaseqty")));
        DynamicObjectCollection in = bill.getDynamicObjectCollection("inentryentity");
        // Each inbound row's outentryentityid must equal the id of the outbound row at the same
        // position, so the pairs are linked one to one in order.
        assertEquals(field(out, "id"), field(in, "outentryentityid"));
        assertEquals("[1044, 1045]", field(in, "inprocessid").toString());
    }

    @Test
    void entrustedOrderSwapsDisabledMaterialAndCopiesPerOpenPurchaseEntry() {
        List<DynamicObject> orders = push("om_mftorder");
        // The push yields two orders: the first with all three operation rows, the second a copy
        // holding only operation 1045.
        assertEquals(2, orders.size());
        DynamicObjectCollection first = orders.get(0).getDynamicObjectCollection("treeentryentity");
        assertEquals("[1043, 1044, 1045]", field(first, "oprentryid").toString());
        assertEquals("[5901, 5901, 5901]", field(first, "material").toString());
        DynamicObjectCollection copy = orders.get(1).getDynamicObjectCollection("treeentryentity");
        assertEquals("[1045]", field(copy, "oprentryid").toString());
        // Quantities and source entry ids are compared as printed strings, so here the
        // representation "12.0" matters, not only the value.
        assertEquals("[12.0, 8.0]", "[" + first.get(2).get("baseqty") + ", " + copy.get(0).get("baseqty") + "]");
        assertEquals("[97011, 97012]", "[" + first.get(2).get("bizsourceentryid") + ", " + copy.get(0).get("bizsourceentryid") + "]");
    }
}
