// Stand-in of the host platform's main entity type, written from this project's calls: the name of a form's entity.
package kd.bos.entity;

public class MainEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
