/*
 * Single-method callback that rewrites a filter value before it goes into SQL text.
 */
package com.drarenor.dcc.core.service;

/**
 * @description 转义字符规则
 */
@FunctionalInterface
public interface EscapeQueryCharsFunction {
    String escapeChars(String value);
}
