/*
 * Builds Hive SQL text for date conversion, substring and concatenation from a FastbootDTO's
 * parameters. Parameters are pasted in as raw SQL fragments.
 */
package com.drarenor.dcc.fastboot;

import com.drarenor.dcc.model.constant.FastbootEnum;
import com.drarenor.dcc.model.dto.FastbootDTO;

import java.util.Optional;

public class HiveFastbootConversion implements FastbootConversionStrategy {

    @Override
    public String convertDate(FastbootDTO fastbootDTO) {
        // 如果 func 是 null 预设值为 0
        Integer func = Optional.ofNullable(fastbootDTO.getFunc()).orElse(0);
        StringBuilder sb = new StringBuilder();
        sb.append(FastbootEnum.getValueByKey(fastbootDTO.getFormat(), fastbootDTO.getDatabaseType()));
        // func 1 extends the pattern with a time part and selects a timestamp cast; any other
        // value, including the defaulted null, gives a date.
        if (func == 1) {
            sb.append(" HH:mm:ss");
        }
        // unix_timestamp parses the input with the chosen pattern into epoch seconds.
        // from_unixtime then renders it in a canonical form that the CAST below accepts.
        String formatExpression = String.format("from_unixtime(unix_timestamp(%s, '%s'), '%s')",
                fastbootDTO.getParams().get(0),
                sb.toString(),
                "yyyy-MM-dd HH:mm:ss");

        return String.format("CAST(%s AS %s)", formatExpression, func == 1 ? "timestamp" : "date");
    }

    @Override
    public String substr(FastbootDTO fastbootDTO) {
        StringBuilder sb = new StringBuilder();
        sb.append("SUBSTR(");
        for (String param : fastbootDTO.getParams()) {
            sb.append(param).append(",");
        }
        // Removes the comma after the last parameter, so params [col, 1, 4] give SUBSTR(col,1,4);
        // at least one parameter is assumed.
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
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");
        return sb.toString();
    }

}
