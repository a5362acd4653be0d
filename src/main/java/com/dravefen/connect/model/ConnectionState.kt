package com.dravefen.connect.model

/** Детальное состояние подключения. */
abstract class ConnectionState {
    typealias Connected = `ConnectionState$Connected`
    typealias Connecting = `ConnectionState$Connecting`
    typealias Disconnected = `ConnectionState$Disconnected`
    typealias Disconnecting = `ConnectionState$Disconnecting`

    companion object {
        val Connecting: ConnectionState get() = `ConnectionState$Connecting`.INSTANCE
        val Disconnected: ConnectionState get() = `ConnectionState$Disconnected`.INSTANCE
        val Disconnecting: ConnectionState get() = `ConnectionState$Disconnecting`.INSTANCE
    }
}
