/*
 * Lists the row kinds of a promotion rule entry, each tied to a one-letter code.
 */
package kd.occ.ocdpm.common.enums;

/**
 * 促销规则分录的行类型
 */
public enum PromotionRowTypeEnum {
    //主产品行
    mainRow("A"),
    //赠品行
    giftRow("B");

    private final String value;

    PromotionRowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
