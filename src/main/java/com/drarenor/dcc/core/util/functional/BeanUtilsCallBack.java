/*
 * Functional interface whose single method takes a source and a target, so a two-argument lambda
 * can implement it.
 */
package com.drarenor.dcc.core.util.functional;

/**
 * @ClassName: BeanUtilsCallBack
 * @Description: copy对象时的回调处理
 */
@FunctionalInterface
public interface BeanUtilsCallBack<S, T> {

    /**
     * Returns nothing, so any result must show up as a side effect, for example on target.
     */
    void callBack(S source, T target);
}
