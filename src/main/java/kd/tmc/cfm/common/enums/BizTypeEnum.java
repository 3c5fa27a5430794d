/*
 * Business-type codes held as their stored string values, with a check for the bond code that
 * accepts null.
 */
package kd.tmc.cfm.common.enums;

public enum BizTypeEnum {
    LOAN("loan"),
    BOND("bond"),
    EC("ec"),
    ENTRUST("entrust"),
    SL("sl");


    private final String value;

    BizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isBond(String value) {
        return BOND.value.equals(value);
    }
}
