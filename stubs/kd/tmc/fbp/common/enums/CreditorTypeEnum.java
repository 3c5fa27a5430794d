// Stand-in of the host platform's creditor type enum, written from this project's calls: value, form id, name.
package kd.tmc.fbp.common.enums;

public enum CreditorTypeEnum {
    BANK("bank", "bd_finorginfo", "Bank"),
    FINORG("finorg", "bd_finorginfo", "Financial institution"),
    SETTLECENTER("settlecenter", "bd_finorginfo", "Settlement center"),
    INNERUNIT("innerunit", "bos_org", "Internal unit"),
    CUSTOM("custom", "bd_customer", "Customer"),
    OTHER("other", "bd_supplier", "Other");

    private final String value;
    private final String formId;
    private final String name;

    CreditorTypeEnum(String value, String formId, String name) {
        this.value = value;
        this.formId = formId;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getFormId() {
        return formId;
    }

    public static String getName(String value) {
        for (CreditorTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return null;
    }

    public static String getFormIdByValue(String value) {
        for (CreditorTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e.formId;
            }
        }
        return null;
    }
}
