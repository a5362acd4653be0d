/*
 * Connection state with no fields, reached through the shared INSTANCE, whose toString gives just
 * its name.
 */
package com.dravefen.connect.model;

public final class ConnectionState$Disconnected extends ConnectionState {
    public static final ConnectionState$Disconnected INSTANCE = new ConnectionState$Disconnected();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any object of this exact class compares equal, even one built apart from INSTANCE.
        if (!(other instanceof ConnectionState$Disconnected)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fixed hash fits the type-only equality.
        return -13602730;
    }

    @Override
    public final String toString() {
        return "Disconnected";
    }
}
