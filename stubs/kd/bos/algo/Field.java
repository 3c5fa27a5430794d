// Stand-in of the host platform's Field, written from this project's calls.
package kd.bos.algo;

public class Field {

    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    DataType getDataType() {
        return dataType;
    }
}
