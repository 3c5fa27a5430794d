// Stand-in of the host platform's property changed arguments, written from this project's calls: the changed field and its change set.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {

    private final FieldProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(FieldProperty property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public FieldProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
