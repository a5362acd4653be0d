/*
 * Field-free connection state used through INSTANCE, where all instances compare equal to one
 * another.
 */
package com.dravefen.connect.model;

public final class ConnectionState$Disconnecting extends ConnectionState {
    public static final ConnectionState$Disconnecting INSTANCE = new ConnectionState$Disconnecting();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Only the type is tested, so equality needs no identity check beyond the shortcut above.
        if (!(other instanceof ConnectionState$Disconnecting)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Constant hash, valid because instances never differ.
        return -421680373;
    }

    @Override
    public final String toString() {
        return "Disconnecting";
    }
}
