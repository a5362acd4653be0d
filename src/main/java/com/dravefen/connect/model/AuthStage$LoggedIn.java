/*
 * Auth stage with no fields, shared as the single INSTANCE value.
 */
package com.dravefen.connect.model;

public final class AuthStage$LoggedIn extends AuthStage {
    public static final AuthStage$LoggedIn INSTANCE = new AuthStage$LoggedIn();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AuthStage$LoggedIn)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is a fixed constant because every instance is equal, which keeps hashCode
        // consistent with equals in sets and maps.
        return -484933793;
    }

    @Override
    public final String toString() {
        return "LoggedIn";
    }
}
