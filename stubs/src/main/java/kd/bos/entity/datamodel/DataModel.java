/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * the data model of the open form. It stores values by field type and fires propertyChanged only
 * when a stored value changed; each entry has a current row, the one last edited or created.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class DataModel {

    private final DynamicObjectType type;
    private final Map<String, Object> defaults;
    private final Map<String, DynamicProperty> entryOfField = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final List<Consumer<PropertyChangedArgs>> listeners = new ArrayList<>();
    private DynamicObject bill;

    public DataModel(DynamicObjectType type, Map<String, Object> defaults) {
        this.type = type;
        this.defaults = defaults;
        for (DynamicProperty p : type.getProperties()) {
            if ("entry".equals(p.getKind())) {
                p.getRowType().getProperties().forEach(field -> entryOfField.put(field.getName(), p));
            }
        }
    }

    public void addPropertyChangeListener(Consumer<PropertyChangedArgs> listener) {
        listeners.add(listener);
    }

    public void createNewData() {
        bill = newObject(type);
    }

    public void setDataEntity(DynamicObject bill) {
        this.bill = bill;
    }

    public DynamicObject getDataEntity() {
        return bill;
    }

    /**
     * The argument is ignored: the bill is always given with its entry rows, while in the platform
     * it says whether entry data is included.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return bill;
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return bill.getDynamicObjectCollection(entryKey);
    }

    /**
     * @return the entry that holds the field, null for a header field
     */
    public String getEntryKey(String fieldKey) {
        DynamicProperty entry = entryOfField.get(fieldKey);
        return entry == null ? null : entry.getName();
    }

    /**
     * @return a header field, an entry, or a field of an entry; null when the form has none of that key
     */
    public DynamicProperty getProperty(String key) {
        DynamicProperty entry = entryOfField.get(key);
        return entry == null ? type.getProperty(key) : entry.getRowType().getProperty(key);
    }

    /**
     * @return the entry's current row, -1 when it has no rows
     */
    public int getCurrentRow(String entryKey) {
        return Math.min(currentRows.getOrDefault(entryKey, 0), getEntryEntity(entryKey).size() - 1);
    }

    public void setCurrentRow(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /**
     * A header field, or an entry field on the entry's current row.
     */
    public Object getValue(String key) {
        String entry = getEntryKey(key);
        return entry == null ? bill.get(key) : getValue(key, getCurrentRow(entry));
    }

    /**
     * @return the value on that row of the field's entry, null when the entry has no such row
     */
    public Object getValue(String key, int row) {
        String entry = getEntryKey(key);
        if (entry == null) {
            return bill.get(key);
        }
        return row < 0 || row >= getEntryEntity(entry).size() ? null : getEntryEntity(entry).get(row).get(key);
    }

    public void setValue(String key, Object value) {
        String entry = getEntryKey(key);
        setValue(key, value, entry == null ? -1 : getCurrentRow(entry));
    }

    public void setValue(String key, Object value, int row) {
        String entry = getEntryKey(key);
        DynamicObject target = entry == null ? bill : getEntryEntity(entry).get(row);
        DynamicProperty p = getProperty(key);
        Object newValue = p.convert(value);
        if (p.same(target.get(key), newValue)) {
            return;
        }
        target.set(key, newValue);
        PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(entry == null ? -1 : row)});
        listeners.forEach(listener -> listener.accept(args));
    }

    /**
     * Adds a row with its defaults and makes it current; fires nothing.
     */
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = newObject(type.getProperty(entryKey).getRowType());
        row.set("seq", rows.size() + 1);
        rows.add(row);
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    private DynamicObject newObject(DynamicObjectType objectType) {
        DynamicObject obj = new DynamicObject(objectType);
        for (DynamicProperty p : objectType.getProperties()) {
            if (!p.isCollection()) {
                obj.set(p.getName(), p.convert(defaults.get(p.getName())));
            }
        }
        return obj;
    }
}
