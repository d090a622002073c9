/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * the editor of a field.
 */
package kd.bos.form.field;

import kd.bos.form.FormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public FieldEdit(String key, FormView view) {
        super(key, view);
    }

    public void setMustInput(boolean mustInput) {
        view.setMustInput(key, mustInput);
    }
}
