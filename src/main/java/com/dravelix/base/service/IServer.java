/*
 * The lifecycle of a server: prepare, run and shut down, called in that order.
 */
package com.dravelix.base.service;

public interface IServer {

    void init();

    void start();

    void stop();
}
