package com.drarenor.dcc.core.entity.query;

import com.drarenor.dcc.core.enums.DateGranularityEnum;
import lombok.Data;

/**
 * 指标度量项
 */
@Data
public class PlaygroundMeasureField extends PlaygroundBaseField {

    /**
     * 聚合方式
     */
    private Aggregator aggregator;

    /**
     * 聚合条件
     */
    private PlaygroundFilter filter = new PlaygroundFilter();

    /**
     * 日期粒度
     */
    private DateGranularityEnum dateGranularity;
}
