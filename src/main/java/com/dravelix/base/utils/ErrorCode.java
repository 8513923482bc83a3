/*
 * Error categories placed in ErrorMessage replies.
 */
package com.dravelix.base.utils;

public enum ErrorCode {
    INVALID_DEVICE,
    UNKNOWN,
    CHAT_FAILURE
}
