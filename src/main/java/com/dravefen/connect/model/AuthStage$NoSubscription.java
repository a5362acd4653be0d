/*
 * Field-free auth stage exposed as one shared INSTANCE, whose text form is its bare name.
 */
package com.dravefen.connect.model;

public final class AuthStage$NoSubscription extends AuthStage {
    public static final AuthStage$NoSubscription INSTANCE = new AuthStage$NoSubscription();

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // A type check is the whole test, so a separately constructed instance still equals
        // INSTANCE.
        if (!(other instanceof AuthStage$NoSubscription)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Constant hash matches the type-only equals.
        return 1165281430;
    }

    @Override
    public final String toString() {
        return "NoSubscription";
    }
}
