package com.dravefen.connect.model

/** Состояние доступа пользователя к корпоративному режиму. */
data class CorporateAccess(
    val company: String?,
    val reserveAllowed: Boolean,
    val warnMinutes: Int,
    val sessionUntilMillis: Long?,   // epoch millis окончания сессии, null — нет активной
    val sessionReason: String?,
    val policy: CorporatePolicy?,
    /** последний сырой JSON-ответ; null, если его нет. */
    val rawJson: String?,
)
