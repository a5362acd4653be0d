package com.dravefen.connect.service

import com.dravefen.connect.model.CorporateAccess

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиент авторизации.
 * Backend: GET /api/auth/poll/{token} каждые 2 сек, не дольше 3 минут.
 */
object AuthApi {
    /** The auth server; the gfi.authBaseUrl system property points runs and tests at a stand-in. */
    private val BASE_URL: String get() = System.getProperty("gfi.authBaseUrl") ?: "https://auth.vpnservice.example"


    /** Парсит тело ответа в AuthResult или null при нераспознанном статусе. */
    @JvmStatic
    internal fun parseAuthPayload(json: JSONObject): AuthResult? =
        when (json.optString("status")) {
            "ok" -> {
                // Absent config fields stay null; never coerce absence to "".
                val awgConf    = json.optStringOrNull("awg_conf")
                val xrayArray  = json.optJSONArray("xray_configs")
                // Convert to [{name, config}]; `config` is the compact JSON string of the entry,
                // entries without "remarks" are skipped
                val xrayConfigs = if (xrayArray == null) {
                    null
                } else {
                    val arr = JSONArray()
                    for (i in 0 until xrayArray.length()) {
                        // Array elements that are not objects are skipped.
                        val s = xrayArray.optJSONObject(i) ?: continue
                        // The continue fires before arr.put runs, so an entry without "remarks" is
                        // dropped whole and never added half-built.
                        arr.put(JSONObject()
                            .put("name",   s.optStringOrNull("remarks") ?: continue)
                            .put("config", s.toString()))
                    }
                    // When no entry survives, the result is null rather than "[]", so callers see
                    // the same value as for a missing array.
                    if (arr.length() > 0) arr.toString() else null
                }
                val sollaliaKey  = json.optStringOrNull("sollalia_key")
                val sessionToken = json.optStringOrNull("session_token")
                // Null when the field is absent. Any value other than "ACTIVE" (in any case) gives
                // false.
                val isActive    = json.optStringOrNull("subscription_status")?.equals("ACTIVE", ignoreCase = true)
                // ISO 8601, with or without milliseconds
                val expiresAtIso = json.optStringOrNull("expires_at")
                val expiresAtDate = if (expiresAtIso == null) {
                    null
                } else {
                    try {
                        // A new formatter is built on every call because SimpleDateFormat is not
                        // thread-safe. This pattern accepts "...T10:00:00.123Z". The XXX offset in
                        // the text takes precedence over the UTC default.
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
                            timeZone = TimeZone.getTimeZone("UTC")
                        }.parse(expiresAtIso)
                    } catch (_: Exception) {
                        // This is the fallback for strings without milliseconds, such as
                        // "...T10:00:00+03:00". If it also fails, expiresAt is null and the rest
                        // of the result is still returned.
                        try {
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply {
                                timeZone = TimeZone.getTimeZone("UTC")
                            }.parse(expiresAtIso)
                        } catch (_: Exception) { null }
                    }
                }
                // Traffic fields are null when they are absent or JSON null. Calling optLong alone
                // would turn those cases into 0.
                AuthResult.Ok(
                    username        = json.optStringOrNull("username"),
                    avatarDataURI   = json.optStringOrNull("avatar_data_uri"),
                    subscriptionURL = json.optStringOrNull("subscription_url"),
                    awgConfigsJSON  = awgConf,
                    xrayConfigsJSON = xrayConfigs,
                    sollaliaKey       = sollaliaKey,
                    sessionToken    = sessionToken,
                    subscription = SubscriptionInfo(
                        isActive          = isActive,
                        expiresAt         = expiresAtDate,
                        trafficUsedBytes  = if (json.has("traffic_used_bytes") && !json.isNull("traffic_used_bytes"))
                            json.optLong("traffic_used_bytes") else null,
                        trafficLimitBytes = if (json.has("traffic_limit_bytes") && !json.isNull("traffic_limit_bytes"))
                            json.optLong("traffic_limit_bytes") else null
                    ),
                    corporate = CorporateAccess.parse(json)
                )
            }
            "no_subscription" -> AuthResult.NoSubscription
            "invalid_session"  -> AuthResult.SessionRevoked
            else               -> null   // unrecognized status
        }

    /**
     * Удаляет аккаунт через POST /api/auth/account/delete с session_token.
     * Возвращает true, если ответ содержит status == "ok".
     */
    suspend fun deleteAccount(sessionToken: String): Boolean {
        val body = JSONObject().put("session_token", sessionToken)
        val result = withContext(Dispatchers.IO) {
            try {
                val conn = (URL("$BASE_URL/api/auth/account/delete").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 15_000
                    readTimeout    = 15_000
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Connection", "close")
                }
                try {
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                    // Non-2xx bodies are still read from errorStream, so an error payload can be
                    // parsed. If errorStream is null, the !! throws, which is caught and gives
                    // false.
                    val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
                    val text = stream!!.bufferedReader().use { it.readText() }
                    JSONObject(text)
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) { null }
        }
        // A network failure, a non-JSON body, or a missing status all give false.
        return result?.optString("status") == "ok"
    }

    /**
     * Polls GET /api/auth/poll/{token} every 2 s.
     * Returns as soon as the backend responds with a recognized status.
     * Times out after 3 minutes and returns [AuthResult.TimedOut].
     */
    suspend fun pollLogin(token: String): AuthResult {
        // The deadline is only checked before each attempt. One attempt can block for up to 15 s
        // connect plus 15 s read, so the call can run past 3 minutes.
        val deadline = System.currentTimeMillis() + 3 * 60_000L

        while (System.currentTimeMillis() < deadline) {
            val result: AuthResult? = withContext(Dispatchers.IO) {
                try {
                    val conn = (URL("$BASE_URL/api/auth/poll/$token")
                        .openConnection() as HttpURLConnection).apply {
                        connectTimeout = 15_000
                        readTimeout    = 15_000
                        setRequestProperty("Connection", "close")
                    }
                    val text = try {
                        // For a non-2xx code, inputStream throws. That is caught below, and the
                        // attempt is retried like a network error.
                        conn.inputStream.bufferedReader().use { it.readText() }
                    } finally {
                        conn.disconnect()
                    }
                    parseAuthPayload(JSONObject(text))
                } catch (_: Exception) {
                    null  // network error: retried after the outer delay
                }
            }

            // NoSubscription and SessionRevoked also end polling. A null result, from a network
            // error or an unknown status, keeps the loop going.
            if (result != null) return result

            // The delay runs outside withContext, so the IO thread is not held between attempts.
            delay(2_000L)
        }

        return AuthResult.TimedOut
    }

    /**
     * Result of POST /api/auth/email/request
     *
     * SENT          – backend answered with status "sent"
     * INVALID_EMAIL – backend answered with status "invalid_email"
     * NETWORK_ERROR – no parseable response or any other status
     */
    enum class RequestCodeResult { SENT, INVALID_EMAIL, NETWORK_ERROR }

    /**
     * Result of POST /api/auth/email/verify
     *
     * Ok(auth)      – response parsed into an [AuthResult]
     * InvalidCode   – status "invalid_code"
     * Expired       – status "expired"
     * NetworkError  – no parseable response or unrecognized status
     */
    sealed class VerifyCodeResult {
        /**
         * auth can be NoSubscription or SessionRevoked, not only a successful login.
         */
        data class Ok(val auth: AuthResult) : VerifyCodeResult()
        data object InvalidCode  : VerifyCodeResult()
        data object Expired      : VerifyCodeResult()
        data object NetworkError : VerifyCodeResult()
    }

    /**
     * Requests a code for [email] via POST /api/auth/email/request.
     */
    suspend fun requestEmailCode(email: String): RequestCodeResult {
        val body = JSONObject().put("email", email)
        val json: JSONObject? = withContext(Dispatchers.IO) {
            try {
                val conn = (URL("$BASE_URL/api/auth/email/request")
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod  = "POST"
                    doOutput       = true
                    connectTimeout = 15_000
                    readTimeout    = 15_000
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Connection", "close")
                }
                try {
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                    // Error bodies are read too, so "invalid_email" can arrive with a 4xx code. A
                    // null errorStream ends in NETWORK_ERROR.
                    val stream = if (conn.responseCode in 200..299) conn.inputStream
                                 else conn.errorStream
                    val text = stream!!.bufferedReader().use { it.readText() }
                    JSONObject(text)
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) { null }
        }

        return when {
            json == null -> RequestCodeResult.NETWORK_ERROR
            // optString returns "" for a missing status, which falls through to NETWORK_ERROR.
            json.optString("status") == "sent" -> RequestCodeResult.SENT
            json.optString("status") == "invalid_email" -> RequestCodeResult.INVALID_EMAIL
            else -> RequestCodeResult.NETWORK_ERROR
        }
    }

    /**
     * Verifies [code] for [email] via POST /api/auth/email/verify.
     *
     * Backend responses:
     *   { status: "invalid_code" }      – wrong code
     *   { status: "expired" }           – code expired
     *   anything else                   – parsed like the poll response
     */
    suspend fun verifyEmailCode(email: String, code: String): VerifyCodeResult {
        val body = JSONObject().put("email", email).put("code", code)
        val json: JSONObject? = withContext(Dispatchers.IO) {
            try {
                val conn = (URL("$BASE_URL/api/auth/email/verify")
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod  = "POST"
                    doOutput       = true
                    connectTimeout = 15_000
                    readTimeout    = 15_000
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Connection", "close")
                }
                try {
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                    val stream = if (conn.responseCode in 200..299) conn.inputStream
                                 else conn.errorStream
                    val text = stream!!.bufferedReader().use { it.readText() }
                    JSONObject(text)
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) { null }
        }

        return when {
            json == null   -> VerifyCodeResult.NetworkError
            // The specific statuses are checked before parseAuthPayload. "no_subscription" and
            // "invalid_session" still come back as Ok.
            json.optString("status") == "invalid_code" -> VerifyCodeResult.InvalidCode
            json.optString("status") == "expired"      -> VerifyCodeResult.Expired
            else -> parseAuthPayload(json)
                ?.let { VerifyCodeResult.Ok(it) }
                ?: VerifyCodeResult.NetworkError
        }
    }

    /**
     * GET /api/auth/[path] (e.g. "refresh/{token}"), parsed like the poll response. A network
     * failure or an unrecognised status gives [AuthResult.TimedOut], which keeps the session.
     */
    suspend fun get(path: String): AuthResult = withContext(Dispatchers.IO) {
        try {
            val conn = (URL("$BASE_URL/api/auth/$path").openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout    = 15_000
                setRequestProperty("Connection", "close")
            }
            try {
                val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
                parseAuthPayload(JSONObject(stream!!.bufferedReader().use { it.readText() }))
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) { null } ?: AuthResult.TimedOut
    }
}

/** The string at [key]; null when the key is absent or JSON null. */
internal fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key)
