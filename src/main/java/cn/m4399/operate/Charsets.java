/*
 * Holds the UTF-8 charset name as one shared string constant.
 */
package cn.m4399.operate;

/**
 * Basic charset
 */
final class Charsets {
    static final String CHARSET_UTF8 = "UTF-8";
}
