/*
 * Replacement for the sibling application's MftOrderTechnicsCreateBillEnum: the names of the
 * process plan checks that the extension point can switch.
 */
package kd.bd.mpdm.common.enums;

public enum MftOrderTechnicsCreateBillEnum {
    BFTROWUNVAL("bftrowunval");

    private final String name;

    MftOrderTechnicsCreateBillEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
