package com.dravefen.connect.model

/**
 * Base type for sign-in stages. Each concrete stage is a stateless singleton subclass.
 */
abstract class AuthStage {
    typealias Idle = `AuthStage$Idle`
    typealias LoggedIn = `AuthStage$LoggedIn`
    typealias NoSubscription = `AuthStage$NoSubscription`
    typealias WaitingForTelegram = `AuthStage$WaitingForTelegram`

    companion object {
        val Idle: AuthStage get() = `AuthStage$Idle`.INSTANCE
        val LoggedIn: AuthStage get() = `AuthStage$LoggedIn`.INSTANCE
        val NoSubscription: AuthStage get() = `AuthStage$NoSubscription`.INSTANCE
        val WaitingForTelegram: AuthStage get() = `AuthStage$WaitingForTelegram`.INSTANCE
    }
}
