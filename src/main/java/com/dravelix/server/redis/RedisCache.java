/*
 * Runs single Redis hash commands, where k names the hash and key the field inside it. Each call
 * borrows a pooled connection and closes it in finally, which returns it to the pool even when the
 * command throws.
 */
package com.dravelix.server.redis;

import redis.clients.jedis.Jedis;

public class RedisCache {

    /**
     * 使用哈希结构,获取值
     */
    public static String get(String k, String key) {
        Jedis jedis = RedisPoolConfig.getResource();
        try {
            return jedis.hget(k, key);
        } finally {
            jedis.close();
        }
    }

    /**
     * 使用哈希结构,移除
     */
    public static void remove(String k, String key) {
        Jedis jedis = RedisPoolConfig.getResource();
        try {
            jedis.hdel(k, key);
        } finally {
            jedis.close();
        }
    }

    /**
     * 使用哈希结构添加缓存
     */
    public static void add(String k, String key, String value) {
        Jedis jedis = RedisPoolConfig.getResource();
        try {
            jedis.hset(k, key, value);
        } finally {
            jedis.close();
        }
    }
}
