package com.drarenor.dcc.core.util;

import com.drarenor.dcc.core.util.functional.BeanUtilsCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Bean property copies.
 */
public class BeanUtil {

    /**
     * Copies the properties src and dest share by name, from src to dest.
     */
    public static void copyBeanProp(Object dest, Object src) {
        cn.hutool.core.bean.BeanUtil.copyProperties(src, dest);
    }

    /**
     * Copies each source into a new target from the supplier, then hands both to the callback.
     */
    public static <S, T> List<T> copyListProperties(List<S> sources, Supplier<T> target, BeanUtilsCallBack<S, T> callBack) {
        List<T> list = new ArrayList<>(sources.size());
        for (S source : sources) {
            T t = target.get();
            copyBeanProp(t, source);
            if (callBack != null) {
                callBack.callBack(source, t);
            }
            list.add(t);
        }
        return list;
    }
}
