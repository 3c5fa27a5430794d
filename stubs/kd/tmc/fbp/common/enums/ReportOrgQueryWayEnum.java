// Stand-in of the host platform's enum, written from this project's calls: constants and their values.
package kd.tmc.fbp.common.enums;

public enum ReportOrgQueryWayEnum {
    ORG("org"),
    ORGVIEW("orgview");


    private final String value;

    ReportOrgQueryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
