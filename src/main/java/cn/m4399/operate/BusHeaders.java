/*
 * Defines one package-wide constant holding a header name string.
 */
package cn.m4399.operate;

class BusHeaders {
    public static final String HEADER = "X-BUS";
}
