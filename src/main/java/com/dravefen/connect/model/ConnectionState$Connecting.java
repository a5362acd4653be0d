/*
 * Data-free connection state shared as INSTANCE, where every instance is equal to every other.
 */
package com.dravefen.connect.model;

public final class ConnectionState$Connecting extends ConnectionState {
    public static final ConnectionState$Connecting INSTANCE = new ConnectionState$Connecting();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Type is the only thing checked, so no per-instance state can make two values differ.
        if (!(other instanceof ConnectionState$Connecting)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Constant hash stays consistent with that equals.
        return -2034562157;
    }

    @Override
    public final String toString() {
        return "Connecting";
    }
}
