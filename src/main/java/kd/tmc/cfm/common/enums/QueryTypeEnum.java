package kd.tmc.cfm.common.enums;

/**
 * Query-way codes for querying by organization ("org") or by organization view ("orgview"), with a
 * check for each that accepts null.
 */
public enum QueryTypeEnum {
    COMPANY("org"),
    COMPVIEW("orgview");

    private final String value;

    QueryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isCompany(String value) {
        return COMPANY.value.equals(value);
    }

    public static boolean isCompview(String value) {
        return COMPVIEW.value.equals(value);
    }
}
