/*
 * A Jedis pub/sub adapter that passes only the payload of each received message to a subclass, and
 * logs each subscription.
 */
package com.dravelix.server.redis;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPubSub;

/**
 * Hands each message of the subscribed channel to doMessage.
 */
public abstract class AbstractRedisPubSubListener extends JedisPubSub {
    private static final Logger log = LoggerFactory.getLogger(AbstractRedisPubSubListener.class);

    public abstract void doMessage(String message);

    @Override
    public void onMessage(String channel, String message) {
        // The channel name is dropped, so a listener on several channels sees their messages the
        // same way.
        doMessage(message);
    }

    @Override
    public void onSubscribe(String channel, int subscribedChannels) {
        log.info("subscribed to redis channel {}", channel);
    }
}
