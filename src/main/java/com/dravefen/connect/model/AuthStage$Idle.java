/*
 * Stateless auth stage reached through INSTANCE, with equality decided by type alone.
 */
package com.dravefen.connect.model;

public final class AuthStage$Idle extends AuthStage {
    public static final AuthStage$Idle INSTANCE = new AuthStage$Idle();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any instance of this class counts as equal, not only INSTANCE, because nothing else is
        // compared.
        if (!(other instanceof AuthStage$Idle)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return -668900116;
    }

    @Override
    public final String toString() {
        return "Idle";
    }
}
