/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * reads the metadata of forms (metadata/FORM.json) and of the entities they reference
 * (metadata/entities.json) from the class path and builds their data entity types.
 */
package kd.bos.entity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class EntityMetadataCache {

    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private static JsonObject entities;

    private EntityMetadataCache() {
    }

    /**
     * @return the form's metadata, null when there is no form of that key
     */
    public static JsonObject getForm(String formKey) {
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + formKey + ".json");
        return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Built once per name from the JSON files on the class path and kept for the run; the platform
     * reads its deployed metadata instead.
     */
    public static DynamicObjectType getDataEntityType(String name) {
        DynamicObjectType type = TYPES.get(name);
        if (type == null) {
            if (entities == null) {
                entities = getForm("entities");
            }
            JsonObject form = getForm(name);
            JsonObject fields = form != null ? form.getAsJsonObject("fields") : entities.getAsJsonObject(name);
            if (fields == null) {
                throw new IllegalArgumentException("no metadata of " + name);
            }
            type = build(name, fields, false);
            TYPES.put(name, type);
        }
        return type;
    }

    /**
     * Fields are "KIND" or "KIND ENTITY" (basedata, mulbasedata); an object is an entry and its fields.
     */
    private static DynamicObjectType build(String name, JsonObject fields, boolean entryRow) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addProperty("id", "id", null, null);
        if (entryRow) {
            type.addProperty("seq", "integer", null, null);
        }
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            String key = field.getKey();
            if (field.getValue().isJsonObject()) {
                type.addProperty(key, "entry", null, build(name + "." + key, field.getValue().getAsJsonObject(), true));
                continue;
            }
            String[] kind = field.getValue().getAsString().split(" ");
            DynamicObjectType rowType = null;
            if ("mulbasedata".equals(kind[0])) {
                rowType = new DynamicObjectType(name + "." + key);
                rowType.addProperty("pkid", "id", null, null);
                rowType.addProperty("fbasedataid", "basedata", kind[1], null);
            }
            type.addProperty(key, kind[0], kind.length > 1 ? kind[1] : null, rowType);
        }
        return type;
    }
}
