package com.dravefen.connect.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Обновление приложения: проверка свежего выпуска, загрузка и установка через PackageInstaller. */
object Updater {
    /** The update server; the gfi.updateBaseUrl system property points runs and tests at a stand-in. */
    private val BASE_URL: String get() = System.getProperty("gfi.updateBaseUrl") ?: "https://updates.vpnservice.example"

    /** A cached answer counts for this long unless a check bypasses the cache. */
    private const val CACHE_MILLIS = 60 * 60 * 1000L

    data class Release(val versionCode: Long, val versionName: String, val apkUrl: String, val notes: String?)

    sealed class State {
        data object Idle : State()
        data class Available(val release: Release) : State()
        data object Installing : State()
        data class Failed(val message: String) : State()
    }

    val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    private lateinit var app: Context
    private var checkedAt = 0L

    /** Hands the updater the application, whose installed version the releases are compared with. */
    fun attach(context: Context) {
        app = context.applicationContext
    }

    /** Asks the server for the newest release and offers it when it is newer than the installed one. */
    suspend fun check(bypassCache: Boolean) {
        if (!::app.isInitialized) return
        val now = System.currentTimeMillis()
        if (!bypassCache && now - checkedAt < CACHE_MILLIS) return
        val release = withContext(Dispatchers.IO) {
            runCatching {
                val json = JSONObject(fetch("$BASE_URL/release.json").toString(Charsets.UTF_8))
                Release(
                    json.getLong("version_code"), json.getString("version_name"),
                    URL(URL("$BASE_URL/"), json.getString("apk")).toString(), json.optString("notes").ifEmpty { null },
                )
            }.getOrNull()
        } ?: return
        checkedAt = now
        val installed = app.packageManager.getPackageInfo(app.packageName, 0).let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong()
        }
        _state.value = if (release.versionCode > installed) State.Available(release) else State.Idle
    }

    /** Downloads the package and commits an install session that reports to InstallResultReceiver. */
    suspend fun downloadAndInstall(context: Context, release: Release) {
        _state.value = State.Installing
        try {
            withContext(Dispatchers.IO) {
                val apk = fetch(release.apkUrl)
                val installer = context.packageManager.packageInstaller
                val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
                installer.openSession(sessionId).use { session ->
                    session.openWrite("update.apk", 0, apk.size.toLong()).use { it.write(apk) }
                    val intent = Intent(context, InstallResultReceiver::class.java).setPackage(context.packageName)
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    session.commit(PendingIntent.getBroadcast(context, sessionId, intent, flags).intentSender)
                }
            }
        } catch (e: Exception) {
            publishInstallResult("Не удалось установить обновление")
        }
    }

    /** The installer's outcome: null when it was installed or the user cancelled, else the error text. */
    fun publishInstallResult(message: String?) {
        _state.value = if (message == null) State.Idle else State.Failed(message)
    }

    private fun fetch(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        try {
            check(conn.responseCode in 200..299) { "HTTP ${conn.responseCode}" }
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }
}
