/*
 * Lists the promotion links, each tied to the one-letter code that getValue returns for it.
 */
package kd.occ.ocdpm.common.enums;

/**
 * 促销链路
 */
public enum PromoteLinkEnum {
    //渠道到渠道
    CHANNELTOCHANNEL("A"),
    //供应链
    SCM("B"),
    //渠道到供应链
    CHANNELTOSCM("C");

    private final String value;

    PromoteLinkEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
