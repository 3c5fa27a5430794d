// Stand-in of the host platform's enum, written from this project's calls: constants and their values.
package kd.tmc.fbp.common.enums;

public enum RptDateRangeEnum {
    CUSTOM("custom");


    private final String value;

    RptDateRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
