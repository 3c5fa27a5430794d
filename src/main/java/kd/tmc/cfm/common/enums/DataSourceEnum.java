package kd.tmc.cfm.common.enums;

/**
 * Data-source codes of bills; the only one is the investment source, held as its stored string.
 */
public enum DataSourceEnum {
    INVEST("invest");


    private final String value;

    DataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
