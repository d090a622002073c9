/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * the event before the lookup of a basedata field opens.
 */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.list.ListShowParameter;

public class BeforeF7SelectEvent extends EventObject {

    private final DynamicProperty property;
    private final int row;
    private final ListShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, DynamicProperty property, int row, ListShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
