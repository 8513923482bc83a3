/*
 * Runs a blocking Redis subscription to one channel on the thread that calls start or run,
 * dispatching messages to the given listener. flag records whether a subscription is active. stop
 * unsubscribes through the listener, closes the connection and clears flag, and restart accepts a
 * new connection only while flag is clear.
 */
package com.dravelix.server.redis;

import java.io.Serializable;

import redis.clients.jedis.Jedis;

public class RedisSubscriber implements Runnable, Serializable {
    private static final long serialVersionUID = 6625117171619814696L;
    private String channel;
    private Jedis jedis;
    private AbstractRedisPubSubListener pubSubLisener;
    /**
     * volatile, so a value set by the thread blocked in subscribe or by callers of stop and
     * restart is seen across threads.
     */
    private volatile boolean flag = false;

    public void setJedis(final Jedis jedis) {
        this.jedis = jedis;
    }

    public RedisSubscriber(final String channel, final Jedis jedis, final AbstractRedisPubSubListener pubSubLisener) {
        this.channel = channel;
        this.jedis = jedis;
        this.pubSubLisener = pubSubLisener;
    }


    public void start() {
        if (this.jedis == null) {
            throw new RuntimeException("---------------Redis启动异常---------------");
        }
        // The flag is set before subscribe because subscribe does not return while the
        // subscription is active. It is cleared again when subscribe fails, unless restart has
        // since handed in another connection.
        this.flag = true;
        Jedis subscribed = this.jedis;
        try {
            subscribed.subscribe(this.pubSubLisener, this.channel);
        } catch (RuntimeException e) {
            if (subscribed == this.jedis) {
                this.flag = false;
            }
            throw e;
        }
    }

    public void stop() {

        if (this.jedis == null) {
            throw new RuntimeException("---------------Redis停止异常---------------");
        }
        // Unsubscribing through the listener makes the blocked subscribe call return, and the
        // connection is closed only after that.
        this.pubSubLisener.unsubscribe(this.channel);
        this.jedis.close();
        this.flag = false;
    }

    public void restart(final Jedis jedis) {
        if (this.flag) {
            throw new RuntimeException("---------------此Redis监听器" + this.channel + "已经启动---------------");
        }
        setJedis(jedis);
        start();
    }

    public void run() {
        start();
    }
}
