package kd.tmc.cfm.common.enums;

/**
 * Currency units of the reports: the unit key chosen in the filter and the divisor the amounts
 * are divided by.
 */
public enum ReportUnitEnum {
    YUAN("1", "1"),
    THOUSAND("1000", "1000"),
    TEN_THOUSAND("10000", "10000"),
    MILLION("1000000", "1000000"),
    HUNDRED_MILLION("100000000", "100000000");

    private final String unitKey;
    private final String value;

    ReportUnitEnum(String unitKey, String value) {
        this.unitKey = unitKey;
        this.value = value;
    }

    public static String getValueByUnitKey(String unitKey) {
        for (ReportUnitEnum unit : values()) {
            if (unit.unitKey.equals(unitKey)) {
                return unit.value;
            }
        }
        return null;
    }
}
