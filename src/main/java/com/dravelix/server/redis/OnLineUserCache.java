/*
 * Stores online-user entries as fields of one Redis hash named imonlineuser, via RedisCache. A
 * null or empty key is ignored: get returns null, and del and add do nothing.
 */
package com.dravelix.server.redis;

import org.apache.commons.lang3.StringUtils;

public class OnLineUserCache {
    public static final String IM_ONLINE_USER = "imonlineuser";

    public static String get(String key) {
        if (StringUtils.isNotEmpty(key)) {
            return RedisCache.get(IM_ONLINE_USER, key);
        }

        return null;
    }

    public static void del(String key) {
        if (StringUtils.isNotEmpty(key)) {
            RedisCache.remove(IM_ONLINE_USER, key);
        }
    }

    public static void add(String key, String value) {
        if (StringUtils.isNotEmpty(key)) {
            RedisCache.add(IM_ONLINE_USER, key, value);
        }
    }

}
