/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * the view of an open form. It creates the plug-in that the form's metadata names, calls it on each
 * event, runs the buttons' operations and the lookups, and keeps the state of its controls.
 */
package kd.bos.form;

import java.io.PrintStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.google.gson.JsonObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class FormView {

    final JsonObject form;
    private final DataModel model;
    private final PrintStream out;
    private final AbstractBillPlugIn plugin;
    private final Map<String, Control> controls = new HashMap<>();
    final Map<String, Boolean> enabled = new TreeMap<>();
    final Map<DynamicObject, Map<String, Boolean>> cellEnabled = new IdentityHashMap<>();
    final Map<String, Boolean> visible = new TreeMap<>();
    final Set<String> mustInput = new TreeSet<>();
    final Map<String, Object> columnProperties = new TreeMap<>();

    /**
     * Opens the form on a bill: a new one when bill is null.
     */
    public FormView(String formKey, DynamicObject bill, PrintStream out) throws ReflectiveOperationException {
        this.form = EntityMetadataCache.getForm(formKey);
        this.out = out;
        Map<String, Object> defaults = new HashMap<>();
        form.getAsJsonObject("defaults").entrySet().forEach(d -> defaults.put(d.getKey(), d.getValue().getAsString()));
        model = new DataModel(EntityMetadataCache.getDataEntityType(formKey), defaults);
        plugin = (AbstractBillPlugIn) Class.forName(form.get("plugin").getAsString()).getDeclaredConstructor().newInstance();
        plugin.setView(this);
        model.addPropertyChangeListener(plugin::propertyChanged);
        if (bill == null) {
            model.createNewData();
        } else {
            model.setDataEntity(bill);
        }
        EventObject e = new EventObject(this);
        plugin.registerListener(e);
        if (bill == null) {
            plugin.afterCreateNewData(e);
        }
        plugin.afterBindData(e);
    }

    public DataModel getModel() {
        return model;
    }

    /**
     * An EntryGrid for an entry, a BasedataEdit for a basedata field, a FieldEdit for another field.
     */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            DynamicProperty p = model.getProperty(k);
            String kind = p == null ? "" : p.getKind();
            switch (kind) {
                case "":
                    return new Control(k, this);
                case "entry":
                    return new EntryGrid(k, this);
                case "basedata":
                case "mulbasedata":
                    return new BasedataEdit(k, this);
                default:
                    return new FieldEdit(k, this);
            }
        });
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            String entry = model.getEntryKey(key);
            if (entry != null && row >= 0 && row < model.getEntryEntity(entry).size()) {
                cellEnabled.computeIfAbsent(model.getEntryEntity(entry).get(row), r -> new TreeMap<>()).put(key, value);
            }
        }
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public boolean isLocked(String key, int row) {
        String entry = model.getEntryKey(key);
        Map<String, Boolean> cells = entry == null || row < 0 ? null : cellEnabled.get(model.getEntryEntity(entry).get(row));
        return Boolean.FALSE.equals(enabled.get(key)) || cells != null && Boolean.FALSE.equals(cells.get(key));
    }

    public boolean isHidden(String key) {
        return Boolean.FALSE.equals(visible.get(key));
    }

    public void setMustInput(String key, boolean value) {
        if (value) {
            mustInput.add(key);
        } else {
            mustInput.remove(key);
        }
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.put(fieldKey + " " + property, value);
    }

    public void showTipNotification(String text) {
        out.println("tip: " + text);
    }

    public void showErrorNotification(String text) {
        out.println("error: " + text);
    }

    /**
     * The runner shows the model as it is; a refreshed entry's grid is rebuilt with no row selected.
     */
    public void updateView(String key) {
        if (getControl(key) instanceof EntryGrid) {
            ((EntryGrid) getControl(key)).selectRows(new int[0]);
        }
    }

    /**
     * Runs the button's operation, a new row in or deleting the selected rows of its entry, then fires the click.
     */
    public void click(String key) {
        JsonObject button = form.getAsJsonObject("buttons").getAsJsonObject(key);
        if (button.has("operation")) {
            String entry = button.get("entry").getAsString();
            if ("new".equals(button.get("action").getAsString())) {
                model.createNewEntryRow(entry);
            } else {
                EntryGrid grid = getControl(entry);
                model.deleteEntryRows(entry, grid.getSelectRows());
                grid.selectRows(new int[0]);
            }
            plugin.afterDoOperation(new AfterDoOperationEventArgs(button.get("operation").getAsString()));
        }
        getControl(key).click();
    }

    /**
     * Opens the lookup of a basedata field: the records of its entity that the listeners' filter keeps.
     */
    public List<DynamicObject> f7(String key, int row) {
        DynamicProperty p = model.getProperty(key);
        ListShowParameter parameter = new ListShowParameter();
        BasedataEdit edit = getControl(key);
        edit.beforeF7Select(new BeforeF7SelectEvent(edit, p, row, parameter));
        QFilter filter = parameter.getListFilterParameter().getFilter();
        return DataStore.query(p.getRefEntity(), filter == null ? null : filter.toArray());
    }
}
