/*
 * Contract for turning a FastbootDTO into one dialect-specific SQL expression string.
 */
package com.drarenor.dcc.fastboot;

import com.drarenor.dcc.model.dto.FastbootDTO;

public interface FastbootConversionStrategy {

    String convertDate(FastbootDTO fastbootDTO);

    String substr(FastbootDTO fastbootDTO);

    String concat(FastbootDTO fastbootDTO);

}
