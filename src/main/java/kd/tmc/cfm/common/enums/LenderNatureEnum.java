package kd.tmc.cfm.common.enums;

/**
 * Lender-nature codes, inside or outside the group, held as their stored strings.
 */
public enum LenderNatureEnum {
    INGROUP("ingroup"),
    OUTGROUP("outgroup");


    private final String value;

    LenderNatureEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
