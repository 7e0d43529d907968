/*
 * Builds Impala SQL text for a FastbootDTO: TO_TIMESTAMP with a looked-up pattern for dates, and
 * comma-joined SUBSTRING and CONCAT calls.
 */
package com.drarenor.dcc.fastboot;

import com.drarenor.dcc.model.constant.FastbootEnum;
import com.drarenor.dcc.model.dto.FastbootDTO;

public class ImpalaFastbootConversion implements FastbootConversionStrategy {

  @Override
  public String convertDate(FastbootDTO fastbootDTO) {
    StringBuilder sb = new StringBuilder();
    // Only the first parameter is used; with func 1 the result looks like TO_TIMESTAMP(col,
    // '<pattern> HH:mm:ss').
    sb.append("TO_TIMESTAMP(").append(fastbootDTO.getParams().get(0)).append(", '")
        .append(FastbootEnum.getValueByKey(fastbootDTO.getFormat(), fastbootDTO.getDatabaseType()));

    if (fastbootDTO.getFunc() == 1) {
        sb.append(" HH:mm:ss");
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
    // Drops the trailing comma, so [a, b] gives SUBSTRING(a,b); at least one parameter is needed.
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
