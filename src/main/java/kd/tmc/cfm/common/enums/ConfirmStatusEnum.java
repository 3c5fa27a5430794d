package kd.tmc.cfm.common.enums;

/**
 * Confirmation status codes; the only one is the already-confirmed value, held as its stored
 * string.
 */
public enum ConfirmStatusEnum {
    YETCONFIRM("yetconfirm");


    private final String value;

    ConfirmStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
