/*
 * Loads a promotion type by its id and hands back the field-rule rows kept in its entry.
 */
package kd.occ.ocdpm.business.promotion;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OcdpmPromotePolicyHelper {

    public static final String OCDPM_PROMOTIONTYPE = "ocdpm_promotiontype";

    /**
     * 取促销类型上设置的字段规则：字段标识、字段名称、是否必填、是否显示、是否可编辑
     *
     * @param promoteTypeId 促销类型ID
     * @return 字段规则，没有设置时为空集合
     */
    public static DynamicObjectCollection queryFilterRulesSetting(long promoteTypeId) {
        DynamicObject promoteType = BusinessDataServiceHelper.loadSingle(promoteTypeId, OCDPM_PROMOTIONTYPE);
        // An unknown id yields a new empty collection rather than null, so callers can iterate
        // without a null check.
        if (promoteType == null) {
            return new DynamicObjectCollection();
        }
        // The rules are the rows of the type's "entryentity" entry.
        return promoteType.getDynamicObjectCollection("entryentity");
    }
}
