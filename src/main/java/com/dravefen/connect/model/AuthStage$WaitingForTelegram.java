/*
 * Auth stage without data, used through INSTANCE, where all instances are interchangeable.
 */
package com.dravefen.connect.model;

public final class AuthStage$WaitingForTelegram extends AuthStage {
    public static final AuthStage$WaitingForTelegram INSTANCE = new AuthStage$WaitingForTelegram();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Equality ignores identity beyond the type check, so value comparisons stay correct even
        // if another instance is created.
        if (!(other instanceof AuthStage$WaitingForTelegram)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Fixed hash, valid because all instances are equal.
        return 396782453;
    }

    @Override
    public final String toString() {
        return "WaitingForTelegram";
    }
}
