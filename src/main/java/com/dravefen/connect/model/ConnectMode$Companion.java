package com.dravefen.connect.model;

/**
 * Declares no fields or methods, so it carries no state.
 */
public final class ConnectMode$Companion {
}
