/*
 * Base bill plug-in whose helpers forward field reads, writes, new entry rows and must-input flags
 * to the form's model and view. The four-argument setValue lowers triggerChangeEvent only while
 * the model write runs, so a change handler fired during that write sees false.
 */
package kd.occ.ocbase.formplugin.base;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.FieldEdit;

/**
 * OCC单据插件基类
 */
public class OcbaseBillPlugin extends AbstractBillPlugIn {

    protected static final BigDecimal ZERO = BigDecimal.ZERO;

    /**
     * 为false时，propertyChanged跳过一次值改变事件并将其恢复为true
     */
    protected boolean triggerChangeEvent = true;

    protected void setValue(String key, Object value, int row) {
        getModel().setValue(key, value, row);
    }

    /**
     * 设置分录字段值
     *
     * @param fireChangeEvent 为false时，本次赋值引起的值改变事件不做处理
     */
    protected void setValue(String key, Object value, int row, Boolean fireChangeEvent) {
        // A null fireChangeEvent fails on unboxing here, before any value is written.
        triggerChangeEvent = fireChangeEvent;
        getModel().setValue(key, value, row);
        // Resetting right after the write means only events raised inside this call see false.
        triggerChangeEvent = true;
    }

    protected Object getValue(String key, int row) {
        return getModel().getValue(key, row);
    }

    protected int createNewEntryRow(String entryKey) {
        return getModel().createNewEntryRow(entryKey);
    }

    protected void setMustInput(String key, boolean mustInput) {
        // The key must name a field whose control is a FieldEdit, or the cast fails.
        FieldEdit edit = getView().getControl(key);
        edit.setMustInput(mustInput);
    }
}
