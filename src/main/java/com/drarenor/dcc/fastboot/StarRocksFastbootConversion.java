/*
 * Builds StarRocks SQL text for a FastbootDTO with the same expression shapes as the MySQL
 * strategy: STR_TO_DATE for dates and comma-joined SUBSTRING and CONCAT.
 */
package com.drarenor.dcc.fastboot;

import com.drarenor.dcc.model.constant.FastbootEnum;
import com.drarenor.dcc.model.dto.FastbootDTO;

public class StarRocksFastbootConversion implements FastbootConversionStrategy  {
    @Override
    public String convertDate(FastbootDTO fastbootDTO) {
        StringBuilder sb = new StringBuilder();
        // The pattern comes from FastbootEnum keyed by both format and database type, so each
        // dialect has its own lookup entry.
        sb.append("STR_TO_DATE(").append(fastbootDTO.getParams().get(0)).append(", '")
                .append(FastbootEnum.getValueByKey(fastbootDTO.getFormat(), fastbootDTO.getDatabaseType()));

        if (fastbootDTO.getFunc() == 1) {
            // func 1 appends %H%i%s, giving for example STR_TO_DATE(col, '<pattern> %H%i%s');
            // other values keep only the date pattern.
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
        // Drops the trailing comma before closing the call; at least one parameter is needed.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }
}
