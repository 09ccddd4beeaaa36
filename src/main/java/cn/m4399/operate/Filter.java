/*
 * A single-method test that tells whether a value is accepted.
 */
package cn.m4399.operate;

public interface Filter<T> {
    boolean accept(T t);
}
