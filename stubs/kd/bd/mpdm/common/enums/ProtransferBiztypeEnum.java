/*
 * Replacement for the sibling application's ProtransferBiztypeEnum: the business type of a
 * process transfer entry, a sequence transfer (to the next operation) or a reverse one (back).
 */
package kd.bd.mpdm.common.enums;

public enum ProtransferBiztypeEnum {
    SEQUENCE("A"),
    REVERSESEQUENCE("B");

    private final String value;

    ProtransferBiztypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
