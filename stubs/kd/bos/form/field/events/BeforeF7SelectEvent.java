// Stand-in of the host platform's before-F7-select event, written from this project's calls: the field and the picker's show parameter.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.FieldProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final FieldProperty property;
    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, FieldProperty property, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public FieldProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
