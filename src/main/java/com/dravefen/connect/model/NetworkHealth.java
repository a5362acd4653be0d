/*
 * Four health levels, where declaration order fixes ordinal and compareTo.
 */
package com.dravefen.connect.model;

public enum NetworkHealth {
    GOOD,
    DEGRADED,
    DOWN,
    UNKNOWN
}
