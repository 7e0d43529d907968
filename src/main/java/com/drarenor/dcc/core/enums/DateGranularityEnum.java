/*
 * Lists date granularities: NULL, single units, and underscore-joined combinations of those units.
 */
package com.drarenor.dcc.core.enums;

public enum DateGranularityEnum {
    NULL,
    y,
    Q,
    M,
    W,
    d,
    H,
    y_Q,
    y_M,
    y_W,
    y_M_d,
    H_m_s,
    y_M_d_H,
    y_M_d_H_m,
    y_M_d_H_m_s;

}
