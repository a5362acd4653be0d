package com.dravefen.connect.model

import org.json.JSONObject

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
) {
    companion object {
        /**
         * Reads the "corporate" block of an auth payload; null when there is none. rawJson keeps
         * the block wrapped the same way, so parse(JSONObject(rawJson)) gives this access again.
         */
        fun parse(json: JSONObject): CorporateAccess? {
            val block = json.optJSONObject("corporate") ?: return null
            return CorporateAccess(
                company = block.optString("company").ifEmpty { null },
                reserveAllowed = block.optBoolean("reserve_allowed", true),
                warnMinutes = block.optInt("warn_minutes", 15),
                sessionUntilMillis = if (block.isNull("session_until_ms")) null else block.getLong("session_until_ms"),
                sessionReason = block.optString("session_reason").ifEmpty { null },
                policy = CorporatePolicy.parse(block),
                rawJson = JSONObject().put("corporate", block).toString(),
            )
        }
    }
}
