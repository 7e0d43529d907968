package com.drarenor.dcc.core.entity.query;

import com.drarenor.dcc.core.enums.DateGranularityEnum;
import lombok.Data;

/**
 * 维度
 */
@Data
public class PlaygroundDimensionField extends PlaygroundBaseField {
    /**
     * 日期粒度
     */
    private DateGranularityEnum dateGranularity;
}
