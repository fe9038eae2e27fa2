/*
 * A single-method predicate, so that a test can be passed as an object.
 */
package cn.m4399.operate.support;

/**
 * A condition on one value.
 */
public interface Prediction<T> {
    boolean test(T t);
}
