/*
 * Shares one static, thread-safe map from string keys to string values.
 */
package com.dravefen.connect.vpn;

import java.util.concurrent.ConcurrentHashMap;

public abstract class SollaliaResolver {
    public static final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();
}
