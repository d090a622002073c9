/*
 * Reads a data package's primary key as a long, treating a null package or key as 0.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    /**
     * 取数据包的主键
     *
     * @param obj 数据包
     * @return 主键，数据包为空时返回0
     */
    public static long getPkValue(DynamicObject obj) {
        if (obj == null || obj.getPkValue() == null) {
            return 0L;
        }
        // Casting through Number accepts any numeric key type; a non-numeric key throws
        // ClassCastException.
        return ((Number) obj.getPkValue()).longValue();
    }
}
