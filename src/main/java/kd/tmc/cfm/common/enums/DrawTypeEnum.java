package kd.tmc.cfm.common.enums;

/**
 * Draw-status codes of loan bills (drawn, partly repaid, closed out), held as stored strings.
 */
public enum DrawTypeEnum {
    DRAWED("drawed"),
    PARTPAYMENT("partpayment"),
    CLOSEOUT("closeout");


    private final String value;

    DrawTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
