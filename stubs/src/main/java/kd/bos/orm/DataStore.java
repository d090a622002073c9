/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * the in-memory store of records, filled from JSON data files ({"ENTITY": [records]}).
 */
package kd.bos.orm;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> RECORDS = new HashMap<>();
    private static long lastId;

    private DataStore() {
    }

    public static void clear() {
        RECORDS.clear();
        lastId = 0;
    }

    /**
     * Adds the records of a data file; a basedata is given by the id of its record.
     */
    public static void load(Reader reader) {
        JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
        List<Runnable> fills = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entity : data.entrySet()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity.getKey());
            for (JsonElement record : entity.getValue().getAsJsonArray()) {
                DynamicObject obj = new DynamicObject(type);
                obj.set("id", record.getAsJsonObject().get("id").getAsLong());
                put(obj);
                fills.add(() -> fill(obj, record.getAsJsonObject()));
            }
        }
        fills.forEach(Runnable::run);
    }

    private static void fill(DynamicObject obj, JsonObject json) {
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            DynamicProperty p = obj.getDataEntityType().getProperty(field.getKey());
            if (p == null) {
                throw new IllegalArgumentException("no property " + field.getKey() + " in " + obj.getDataEntityType().getName());
            }
            if ("entry".equals(p.getKind())) {
                for (JsonElement rowJson : field.getValue().getAsJsonArray()) {
                    DynamicObject row = new DynamicObject(p.getRowType());
                    row.set("id", ++lastId);
                    row.set("seq", obj.getDynamicObjectCollection(p.getName()).size() + 1);
                    fill(row, rowJson.getAsJsonObject());
                    obj.getDynamicObjectCollection(p.getName()).add(row);
                }
            } else if (!"id".equals(p.getKind())) {
                obj.set(p.getName(), p.convert(toJava(field.getValue())));
            }
        }
    }

    private static Object toJava(JsonElement e) {
        if (e.isJsonNull()) {
            return null;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            e.getAsJsonArray().forEach(item -> list.add(toJava(item)));
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? (Object) p.getAsBoolean() : p.isNumber() ? p.getAsBigDecimal() : p.getAsString();
    }

    /**
     * @return the record of that id (a number, or a text of digits), null when there is none
     */
    public static DynamicObject find(String entity, Object id) {
        Map<Long, DynamicObject> records = RECORDS.get(entity);
        if (records == null || id == null) {
            return null;
        }
        if (id instanceof Number) {
            return records.get(((Number) id).longValue());
        }
        try {
            return records.get(Long.parseLong(id.toString()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return the records of the entity that every filter keeps
     */
    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        EntityMetadataCache.getDataEntityType(entity);
        return RECORDS.getOrDefault(entity, new HashMap<>()).values().stream()
                .filter(obj -> filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(obj)))
                .collect(Collectors.toList());
    }

    /**
     * Stores the record; a new one gets a new id.
     */
    public static void save(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (id == null || ((Number) id).longValue() == 0) {
            obj.set("id", ++lastId);
        }
        put(obj);
    }

    private static void put(DynamicObject obj) {
        long id = ((Number) obj.getPkValue()).longValue();
        RECORDS.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(id, obj);
        lastId = Math.max(lastId, id);
    }
}
