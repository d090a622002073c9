/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * the base of a bill plug-in, whose events the open form calls.
 */
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;

public abstract class AbstractBillPlugIn implements ClickListener {

    private FormView view;

    public void setView(FormView view) {
        this.view = view;
    }

    public FormView getView() {
        return view;
    }

    public DataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void registerListener(EventObject e) {
    }

    @Override
    public void click(EventObject evt) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            getControl(key).addClickListener(this);
        }
    }

    /**
     * The form's toolbars have no items that run anything but their operations: nothing to listen to.
     */
    public void addItemClickListeners(String... keys) {
    }
}
