package kd.tmc.cfm.common.enums;

/**
 * Loan-type codes held as stored strings; BANKSLOAN stores "sl", the same value as BizTypeEnum.SL.
 */
public enum LoanTypeEnum {
    BANKLOAN("bankloan"),
    BANKSLOAN("sl"),
    BOND("bond"),
    ENTRUSTLOAN("entrustloan"),
    LINKLEND("linklend");


    private final String value;

    LoanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
