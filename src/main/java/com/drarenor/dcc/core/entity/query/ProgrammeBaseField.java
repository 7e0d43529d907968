/*
 * A field's data type together with the date granularity applied to it.
 */
package com.drarenor.dcc.core.entity.query;

import com.drarenor.dcc.core.enums.DateGranularityEnum;
import lombok.Data;

@Data
public class ProgrammeBaseField {
    private Integer dataType;
    private DateGranularityEnum dateGranularity;
}
