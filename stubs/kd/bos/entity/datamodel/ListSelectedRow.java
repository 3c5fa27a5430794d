// Stand-in of the host platform's selected list row, written from this project's calls: primary key, bill number and name of a row
// picked in a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;
    private final String billNo;
    private final String name;

    public ListSelectedRow(Object primaryKeyValue, String billNo, String name) {
        this.primaryKeyValue = primaryKeyValue;
        this.billNo = billNo;
        this.name = name;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getName() {
        return name;
    }
}
