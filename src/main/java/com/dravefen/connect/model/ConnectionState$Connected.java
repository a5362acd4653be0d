/*
 * Connection state that carries one long value, sinceMillis, so unlike the data-free states it has
 * no shared INSTANCE and equality depends on that field.
 */
package com.dravefen.connect.model;

public final class ConnectionState$Connected extends ConnectionState {
    public final long sinceMillis;

    public ConnectionState$Connected(long sinceMillis) {
        this.sinceMillis = sinceMillis;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConnectionState$Connected)) {
            return false;
        }
        ConnectionState$Connected that = (ConnectionState$Connected) other;
        // Two values are equal only when sinceMillis matches, so Connected(5) equals another
        // Connected(5) but not Connected(6).
        return sinceMillis == that.sinceMillis;
    }

    @Override
    public final int hashCode() {
        // Hash is derived from the only compared field, so equal values always hash alike.
        return Long.hashCode(sinceMillis);
    }

    @Override
    public final String toString() {
        return "Connected(sinceMillis=" + sinceMillis + ")";
    }
}
