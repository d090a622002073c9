/*
 * Stand-in of the Kingdee Cosmic platform (kd.bos), written from the callers of this project:
 * loads, makes and saves records of the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * @return the record of that id, null when there is none
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.find(entityName, pk);
    }

    /**
     * @return the first record that the filters keep, null when none does
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> records = DataStore.query(entityName, filters);
        return records.isEmpty() ? null : records.get(0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static void save(DynamicObjectType type, Object[] dataEntities) {
        for (Object obj : dataEntities) {
            DataStore.save((DynamicObject) obj);
        }
    }
}
