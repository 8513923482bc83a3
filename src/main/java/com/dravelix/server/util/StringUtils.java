/*
 * Supplies random version 4 UUIDs in their hyphenated string form.
 */
package com.dravelix.server.util;

import java.util.UUID;

public class StringUtils {

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

}
