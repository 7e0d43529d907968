/*
 * Serializes any object to a JSON string with fastjson.
 */
package com.drarenor.dcc.core.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON helpers.
 */
public class JSONUtils {

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }
}
