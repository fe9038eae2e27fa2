/*
 * Appends a query string to a URL: after "?" when the URL has none, directly after a trailing "?"
 * or "&", otherwise after "&". For example, "a?x=1" plus "y=2" gives "a?x=1&y=2".
 */
package cn.m4399.operate;

public class UrlUtils {

    public static String appendQuery(String url, String query) {
        StringBuilder urlBuilder = new StringBuilder(url);

        if (url.indexOf('?') == -1) {
            urlBuilder.append("?").append(query);
        } else {
            if (url.endsWith("&") || url.endsWith("?")) {
                urlBuilder.append(query);
            } else {
                urlBuilder.append("&").append(query);
            }
        }

        return urlBuilder.toString();
    }
}
