/*
 * Holds the process-wide Jedis pool, built once in the static initializer from the redis_2
 * settings when the class is first used. It offers two ways to connect: getResource borrows from
 * that pool, and getJedis opens a separate unpooled connection.
 */
package com.dravelix.server.redis;

import com.dravelix.base.config.InstantConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * redis连接池配置
 */
public class RedisPoolConfig {
    private static final Logger log = LoggerFactory.getLogger(RedisPoolConfig.class);

    public static JedisPool jedisPool;

    static {
        JedisPoolConfig config = new JedisPoolConfig();

        // Up to 10000 connections may be open and at most 10 kept idle, and a borrow waits at most
        // 60 ms when none is free.
        config.setMaxTotal(10000);
        config.setMaxIdle(10);
        config.setMaxWaitMillis(60);

        config.setTestOnBorrow(true);
        config.setTestOnReturn(true);
        config.setTestWhileIdle(true);
        config.setMinEvictableIdleTimeMillis(6000);
        config.setTimeBetweenEvictionRunsMillis(60000);
        // A negative count makes each eviction run, every 60 seconds, test all idle connections,
        // and those idle longer than 6 seconds are evicted.
        config.setNumTestsPerEvictionRun(-1);

        jedisPool = new JedisPool(config, InstantConfig.server.redis_2.url, InstantConfig.server.redis_2.port, InstantConfig.server.redis_2.timeout,
                InstantConfig.server.redis_2.password,InstantConfig.server.redis_2.database);
    }

    public static Jedis getJedis(){
        Jedis jedis = new Jedis(InstantConfig.server.redis_2.url, InstantConfig.server.redis_2.port);
        jedis.auth(InstantConfig.server.redis_2.password);
        return jedis;
    }

    /**
     * Returns null when the pool is absent. A failed borrow is printed and rethrown.
     */
    public static Jedis getResource() {
        Jedis jedis = null;
        try {
            if (jedisPool != null) {
                jedis = jedisPool.getResource();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return jedis;
    }
}
