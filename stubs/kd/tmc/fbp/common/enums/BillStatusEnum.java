// Stand-in of the host platform's enum, written from this project's calls: constants and their values.
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    AUDIT("C");


    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
