package com.dravefen.connect.service

import java.util.Date

/** Данные подписки для показа пользователю; null — значение неизвестно. */
data class SubscriptionInfo(
    val isActive: Boolean?,
    val expiresAt: Date?,
    val trafficUsedBytes: Long?,
    val trafficLimitBytes: Long?,
) {
    companion object {
        /**
         * All fields are null, meaning nothing is known yet.
         */
        val unknown = SubscriptionInfo(null, null, null, null)
    }
}
