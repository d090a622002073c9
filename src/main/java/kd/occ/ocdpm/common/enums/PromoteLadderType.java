/*
 * Lists the ladder kinds of a promotion type, each tied to a one-letter code returned by getValue.
 */
package kd.occ.ocdpm.common.enums;

/**
 * 促销类型的阶梯类型
 */
public enum PromoteLadderType {
    //顶级阶梯
    TOPLADDER("A"),
    //阶梯
    LADDER("B"),
    //无阶梯
    NOLADDER("C");

    private final String value;

    PromoteLadderType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
