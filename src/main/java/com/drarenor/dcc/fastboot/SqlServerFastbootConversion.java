/*
 * Builds SQL Server SQL text for a FastbootDTO. Date conversion uses CONVERT with a numeric style
 * code chosen from the format string rather than a pattern lookup. Substring and concatenation
 * join the parameters with commas.
 */
package com.drarenor.dcc.fastboot;

import com.drarenor.dcc.model.dto.FastbootDTO;

public class SqlServerFastbootConversion implements FastbootConversionStrategy {

    @Override
    public String convertDate(FastbootDTO fastbootDTO) {
        StringBuilder sb = new StringBuilder();

        // 判断日期还是时间
        if (fastbootDTO.getFunc() == 0) {
            sb.append("CONVERT(DATE,");
        } else if (fastbootDTO.getFunc() == 1) {
            sb.append("CONVERT(DATETIME,");
        } else {
            throw new IllegalArgumentException("Invalid fastboot convert date function value for SQL Server: " + fastbootDTO.getFunc());
        }

        // 处理日期格式
        if ("dd-mm-yyyy".equals(fastbootDTO.getFormat())) {
            // Style 105 reads dd-mm-yyyy, giving for example CONVERT(DATE,col, 105).
            sb.append(fastbootDTO.getParams().get(0)).append(", 105");
        } else if ("dd/mm/yyyy".equals(fastbootDTO.getFormat())) {
            // Style 103 reads dd/mm/yyyy.
            sb.append(fastbootDTO.getParams().get(0)).append(", 103");
        } else if ("ddmmyyyy".equals(fastbootDTO.getFormat())) {
            String param0 = fastbootDTO.getParams().get(0);
            // Inserts slashes so style 103 can read the value. For 25122023, SUBSTRING from
            // position 0 for 3 yields only the first two characters, 25, then 12 and 2023 follow,
            // giving 25/12/2023.
            sb.append("CONCAT(SUBSTRING(")
                    .append(param0).append(",0,3),'/',SUBSTRING(")
                    .append(param0).append(",3,2),'/',SUBSTRING(")
                    .append(param0).append(",5,4)), 103");
        } else if ("mmddyyyy".equals(fastbootDTO.getFormat())) {
            String param0 = fastbootDTO.getParams().get(0);
            // Same split as above, giving mm/dd/yyyy, read by style 101 whatever the server's
            // date settings.
            sb.append("CONCAT(SUBSTRING(")
                    .append(param0).append(",0,3),'/',SUBSTRING(")
                    .append(param0).append(",3,2),'/',SUBSTRING(")
                    .append(param0).append(",5,4)), 101");
        } else {
            // Other formats go to CONVERT with no style, leaving parsing to the server's defaults.
            sb.append(fastbootDTO.getParams().get(0));
        }

        sb.append(")");
        return sb.toString();
    }

    @Override
    public String substr(FastbootDTO fastbootDTO) {
        StringBuilder sb = new StringBuilder();
        sb.append("SUBSTRING(");
        for (String param : fastbootDTO.getParams()) {
            sb.append(param).append(",");
        }
        // Removes the comma after the last parameter; at least one parameter is assumed.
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
