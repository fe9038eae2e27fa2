package cn.m4399.operate.extension.ics;

import cn.m4399.operate.component.HtmlFullScreenFragment54;

/**
 * Customer service page of the newer service (API 23 and above): a plain full-screen web page,
 * without the native question box of {@link CustomerServiceFragment}.
 */
public class CustomerServiceFragment54 extends HtmlFullScreenFragment54 {
}
