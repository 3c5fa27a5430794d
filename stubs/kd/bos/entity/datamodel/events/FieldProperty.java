// Stand-in of the host platform's field property, written from this project's calls: the name of a changed or picked field.
package kd.bos.entity.datamodel.events;

public class FieldProperty {

    private final String name;

    public FieldProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
