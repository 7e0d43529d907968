/*
 * Builds Oracle SQL text for a FastbootDTO: TO_DATE for dates, SUBSTR for substrings, and the ||
 * operator for concatenation.
 */
package com.drarenor.dcc.fastboot;

import com.drarenor.dcc.model.constant.FastbootEnum;
import com.drarenor.dcc.model.dto.FastbootDTO;

public class OracleFastbootConversion implements FastbootConversionStrategy {

    @Override
    public String convertDate(FastbootDTO fastbootDTO) {
        StringBuilder sb = new StringBuilder();
        sb.append("TO_DATE(").append(fastbootDTO.getParams().get(0)).append(", '")
                .append(FastbootEnum.getValueByKey(fastbootDTO.getFormat(), fastbootDTO.getDatabaseType()));
        // Oracle's time tokens are HH24:MI:SS; func 1 appends them, and any other value keeps a
        // date-only mask.
        if (fastbootDTO.getFunc() == 1) {
            sb.append(" HH24:MI:SS");
        }
        sb.append("')");
        return sb.toString();
    }

    @Override
    public String substr(FastbootDTO fastbootDTO) {
        StringBuilder sb = new StringBuilder();
        sb.append("SUBSTR(");
        for (String param : fastbootDTO.getParams()) {
            sb.append(param).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String concat(FastbootDTO fastbootDTO) {
        StringBuilder sb = new StringBuilder();
        for (String param : fastbootDTO.getParams()) {
            sb.append(param).append("||");
        }
        // Strips the final two-character ||, so [a, b, c] gives a||b||c. An empty list would make
        // the start index negative and throw.
        sb.delete(sb.length() - 2, sb.length());
        return sb.toString();
    }

}
