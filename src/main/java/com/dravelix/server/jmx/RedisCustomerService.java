/*
 * Consumes chat messages published on the configured Redis channel. start opens a direct
 * connection, wraps it in a RedisSubscriber and runs it on a one-thread executor, so the blocking
 * subscription does not hold the caller's thread. Each message received is parsed from JSON into a
 * JmxMessageBean and passed to PushMsgUtil.
 */
package com.dravelix.server.jmx;

import com.alibaba.fastjson.JSON;
import com.dravelix.base.config.InstantConfig;
import com.dravelix.server.redis.AbstractRedisPubSubListener;
import com.dravelix.server.redis.RedisPoolConfig;
import com.dravelix.server.redis.RedisSubscriber;
import com.dravelix.server.util.PushMsgUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import redis.clients.jedis.Jedis;

public class RedisCustomerService extends AbstractRedisPubSubListener {


    private ExecutorService singleExecutorService;

    private RedisSubscriber subscriber;

    /**
     * 处理逻辑入口
     */
    @Override
    public void doMessage(final String message) {
        // A payload that is not valid JSON for JmxMessageBean makes fastjson throw here, before
        // anything is pushed.
        JmxMessageBean jmxMessageBean = JSON.parseObject(message, JmxMessageBean.class);
        PushMsgUtil.pushMsg(jmxMessageBean);
    }

    public RedisCustomerService(){
        singleExecutorService = Executors.newFixedThreadPool(1);
    }

    public void start(){
        AbstractRedisPubSubListener handler = new RedisCustomerService();
        Jedis jedis = RedisPoolConfig.getJedis();
        subscriber = new RedisSubscriber(InstantConfig.server.jmx.topic, jedis, handler);
        singleExecutorService.execute(subscriber);

    }

    /**
     * Ends the subscription, which closes its connection, and lets the executor thread end.
     */
    public void stop() {
        singleExecutorService.shutdown();
        subscriber.stop();
    }
}
