/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * queries of "path alias" selections over the store; an entry path gives one row per entry row
 * (a record without rows gives one row of nulls), a basedata gives its id.
 */
package kd.bos.orm;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        String[] selects = selectFields.split(",");
        String[] paths = new String[selects.length];
        DynamicObjectType rowType = new DynamicObjectType(entityName + ".query");
        String entry = null;
        for (int i = 0; i < selects.length; i++) {
            String[] pathAlias = selects[i].trim().split("\\s+");
            paths[i] = pathAlias[0];
            rowType.addProperty(pathAlias[pathAlias.length - 1], "value", null, null);
            String first = paths[i].split("\\.")[0];
            if ("entry".equals(type.getProperty(first).getKind())) {
                entry = first;
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject obj : DataStore.query(entityName, filters)) {
            List<DynamicObject> entryRows = entry == null ? null : obj.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows == null || entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < paths.length; i++) {
                    Object v;
                    if (entry != null && paths[i].startsWith(entry + ".")) {
                        v = entryRow == null ? null : QFilter.valueAt(entryRow, paths[i].substring(entry.length() + 1));
                    } else {
                        v = QFilter.valueAt(obj, paths[i]);
                    }
                    row.set(rowType.getProperties().get(i).getName(), v);
                }
                result.add(row);
            }
        }
        return result;
    }
}
