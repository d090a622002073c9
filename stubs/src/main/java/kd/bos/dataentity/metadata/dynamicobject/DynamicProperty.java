/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * a property of a data entity type, and how a value given to the model is stored by its field type.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;

/**
 * The field type is a kind string here, where the platform tells field types apart by property
 * subclasses.
 */
public class DynamicProperty {

    private final String name;
    private final int index;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType rowType;

    DynamicProperty(String name, int index, String kind, String refEntity, DynamicObjectType rowType) {
        this.name = name;
        this.index = index;
        this.kind = kind;
        this.refEntity = refEntity;
        this.rowType = rowType;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    /**
     * id, text, decimal, integer, boolean, date, basedata, mulbasedata or entry
     */
    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getRowType() {
        return rowType;
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulbasedata".equals(kind);
    }

    /**
     * The value stored for a value given: an empty decimal or integer is 0, an empty boolean false, an empty
     * text ""; a basedata from an id or an object; a multi-basedata from ids or objects.
     */
    public Object convert(Object v) {
        switch (kind) {
            case "id":
                return v == null ? 0L : Long.valueOf(v.toString());
            case "decimal":
                return v == null || "".equals(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "integer":
                return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
            case "boolean":
                return v != null && ("true".equals(v.toString()) || "1".equals(v.toString()));
            case "text":
                return v == null ? "" : v.toString();
            case "date":
                return v == null || v instanceof Date ? v : parseDate(v.toString());
            case "basedata":
                return v == null || v instanceof DynamicObject ? v : DataStore.find(refEntity, v);
            case "mulbasedata":
                DynamicObjectCollection rows = new DynamicObjectCollection();
                Collection<?> items = v == null ? new ArrayList<>() : v instanceof Object[] ? Arrays.asList((Object[]) v) : (Collection<?>) v;
                for (Object item : items) {
                    if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType().getProperty("fbasedataid") != null) {
                        item = ((DynamicObject) item).get(1);
                    }
                    Object basedata = item instanceof DynamicObject ? item : DataStore.find(refEntity, item);
                    if (basedata != null) {
                        DynamicObject row = new DynamicObject(rowType);
                        row.set("fbasedataid", basedata);
                        rows.add(row);
                    }
                }
                return rows;
            default:
                return v;
        }
    }

    /**
     * Whether two stored values are the same: decimals by value, basedata by their ids.
     */
    public boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if ("basedata".equals(kind) || "mulbasedata".equals(kind)) {
            return ids(a).equals(ids(b));
        }
        return Objects.equals(a, b);
    }

    private static List<Object> ids(Object v) {
        List<Object> ids = new ArrayList<>();
        if (v instanceof DynamicObject) {
            ids.add(((DynamicObject) v).getPkValue());
        } else if (v != null) {
            for (DynamicObject row : (DynamicObjectCollection) v) {
                ids.add(row.getDynamicObject(1).getPkValue());
            }
        }
        return ids;
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text);
        }
    }
}
