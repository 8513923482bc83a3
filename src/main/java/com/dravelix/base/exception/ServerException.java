/*
 * An unchecked exception for misuse of the server lifecycle, such as initializing a server that is
 * already running.
 */
package com.dravelix.base.exception;

public class ServerException extends RuntimeException {

    public ServerException(String message) {
        super(message);
    }
}
