/*
 * Coded values grouped by category, where each constant pairs a group number with a value that is
 * unique only inside its group. The pair (group, value) therefore identifies one constant, and
 * toEnumValue looks constants up by that pair.
 */
package com.drarenor.dcc.core.constant;

import java.util.stream.Stream;

/**
 * 0-false/1-true:是否;
 * 1-导入表或查询方案:组别;
 * 2- 与表自身:关联状态
 * 3-数据模型中:分类类型;
 * 1-主实体;
 * 2-明细表;
 * 3-引用;
 * 4-引用的引用;
 * 5-查询方案;
 * 0-未定义
 * 4- 运算字段:计算字段标识
 */
public enum ModelEnum {
    YES(0,1,"是"),
    NO(0,0,"否"),
    INCLUDE_TABLE_T1(1,1,"导入表"),
    INCLUDE_TABLE_T2(1,2,"导入查询方案"),
    TABLE_ONE(2,1,"主实体"),
    TABLE_TWO(2,2,"明细表"),
    TABLE_THREE(2,3,"引用"),
    TABLE_FOUR(2,4,"引用的引用"),
    TABLE_FIVE(2,5,"查询方案"),
    TABLE_ZERO(2,0,"未定义"),
    MODEL_STANDARD(3,4,"标准模型"),
    COMPUTE(4,1,"是运算字段");

    private final int value;
    private final int group;
    private final String desc;

    /**
     * Arguments come in the order group, then value, so YES(0,1,...) has group 0 and value 1.
     */
    ModelEnum(int group,int value,String desc){
        this.group=group;
        this.value=value;
        this.desc=desc;
    }

    /**
     * Returns null when nothing matches. For example, (2,3) gives TABLE_THREE but (3,1) gives
     * null. No two constants share a pair, so findAny can match at most one.
     */
    public static ModelEnum toEnumValue(int group,int val){
        return Stream.of(ModelEnum.values())
                .filter(p -> p.getValue() == val &&p.getGroup()==group )
                .findAny()
                .orElse(null);
    }

    public int getValue() {
        return value;
    }
    public int getGroup() {
        return group;
    }
    public String getDesc() {
        return desc;
    }
}
