package com.dravefen.connect.model;

/** Детальное состояние подключения. */
public abstract class ConnectionState {
}
