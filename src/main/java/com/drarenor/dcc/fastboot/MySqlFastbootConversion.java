/*
 * Builds MySQL SQL text for a FastbootDTO. The first parameter becomes a STR_TO_DATE call, and the
 * parameters are joined into SUBSTRING or CONCAT calls.
 */
package com.drarenor.dcc.fastboot;

import com.drarenor.dcc.model.constant.FastbootEnum;
import com.drarenor.dcc.model.dto.FastbootDTO;

public class MySqlFastbootConversion implements FastbootConversionStrategy {

    @Override
    public String convertDate(FastbootDTO fastbootDTO) {
        StringBuilder sb = new StringBuilder();
        sb.append("STR_TO_DATE(").append(fastbootDTO.getParams().get(0)).append(", '")
                .append(FastbootEnum.getValueByKey(fastbootDTO.getFormat(), fastbootDTO.getDatabaseType()));

        // With func 1 the pattern gains hour, minute and second with no separators, so the input's
        // time part must be six digits such as 235959.
        if (fastbootDTO.getFunc() == 1) {
            sb.append(" %H%i%s");
        }

        sb.append("')");

        return sb.toString();
    }

    @Override
    public String substr(FastbootDTO fastbootDTO) {
        StringBuilder sb = new StringBuilder();
        sb.append("SUBSTRING(");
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
        sb.append("CONCAT(");
        for (String param : fastbootDTO.getParams()) {
            sb.append(param).append(",");
        }
        // Cuts the comma after the last parameter, so [first, ' ', last] gives CONCAT(first,'
        // ',last).
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }

}
