/*
 * A base for services that holds a shared started flag, which subclasses set and test.
 */
package com.dravelix.base.service;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseService {
    protected final AtomicBoolean started = new AtomicBoolean(false);
}
