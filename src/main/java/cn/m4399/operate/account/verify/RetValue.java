/*
 * A ChainedMap of strings whose chain override returns RetValue, so chained calls keep the subtype
 * without casts.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.support.ChainedMap;

/**
 * The values a passed verification gives (token, captcha id, type, ...), sent with the next oauth
 * request as "captcha".
 */
public class RetValue extends ChainedMap<String, String> {

    @Override
    public RetValue chain(String key, String value) {
        super.chain(key, value);
        return this;
    }
}
