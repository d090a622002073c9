/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * a data entity typed by the metadata, with values got and set by property name or index.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Object[] values;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new Object[type.getProperties().size()];
        for (DynamicProperty p : type.getProperties()) {
            if (p.isCollection()) {
                values[p.getIndex()] = new DynamicObjectCollection();
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[property(name).getIndex()];
    }

    /**
     * Sets a value as it is; "x_id" sets the basedata x by its id.
     */
    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            p = property(name.substring(0, name.length() - 3));
            value = p.convert(value);
        }
        values[property(p == null ? name : p.getName()).getIndex()] = value;
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : ((Number) v).intValue();
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null ? 0L : ((Number) v).longValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && (Boolean) v;
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("no property " + name + " in " + type.getName());
        }
        return p;
    }

    /**
     * A copy of this object and of its entry rows; basedata stay shared.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            Object v = values[p.getIndex()];
            if (p.isCollection()) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    copy.getDynamicObjectCollection(p.getName()).add(row.copy());
                }
            } else {
                copy.values[p.getIndex()] = v;
            }
        }
        return copy;
    }
}
