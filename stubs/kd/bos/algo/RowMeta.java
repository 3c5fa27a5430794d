// Stand-in of the host platform's RowMeta, written from this project's calls.
package kd.bos.algo;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(String[] names, DataType[] types) {
        fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
    }

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    Field getField(int index) {
        return fields[index];
    }

    int getFieldCount() {
        return fields.length;
    }

    int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No field " + name);
    }
}
