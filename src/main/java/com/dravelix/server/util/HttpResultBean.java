/*
 * A bean for parsing a backend reply. obj is untyped, so any JSON value can land in it.
 */
package com.dravelix.server.util;

/**
 * The backend's answer; obj is what it returns (for a group, a JSON array of {"userId":..}).
 */
public class HttpResultBean {
    private Object obj;

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
