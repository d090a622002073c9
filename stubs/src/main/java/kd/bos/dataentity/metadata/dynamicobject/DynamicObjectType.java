/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * the type of a data entity, an entry row or a multi-basedata row: its properties in order.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    private final List<DynamicProperty> properties = new ArrayList<>();
    private final Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty addProperty(String propertyName, String kind, String refEntity, DynamicObjectType rowType) {
        DynamicProperty p = new DynamicProperty(propertyName, properties.size(), kind, refEntity, rowType);
        properties.add(p);
        byName.put(propertyName, p);
        return p;
    }

    public List<DynamicProperty> getProperties() {
        return properties;
    }

    /**
     * @return the property, null when the type has none of that name
     */
    public DynamicProperty getProperty(String propertyName) {
        return byName.get(propertyName);
    }
}
