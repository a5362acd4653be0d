package com.dravefen.connect.personal

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/** A server read from a share link, shown in the import preview before it is saved. */
typealias ImportedProfile = PersonalProfile

/** Разбор ссылок на свои серверы: vless://, vmess://, trojan://, по одной в строке. */
object PersonalImporter {
    /**
     * Every non-blank line that is not a # comment must be a server link; one that is not throws
     * IllegalArgumentException, so nothing is imported from a broken list.
     */
    fun parseText(text: String): List<ImportedProfile> =
        text.lines().map(LineTrimmer).filter(LineFilter).map { parseLink(it) }

    private fun parseLink(link: String): ImportedProfile {
        val scheme = link.substringBefore("://", "").lowercase(Locale.ROOT)
        if (scheme == "vmess") return vmess(link.substringAfter("://"))
        require(scheme == "vless" || scheme == "trojan") { "Это не ссылка на сервер: $link" }
        val uri = URI(link)
        val host = uri.host?.trim('[', ']') ?: throw IllegalArgumentException("В ссылке нет адреса сервера")
        require(uri.port in 1..65535) { "В ссылке нет порта сервера" }
        val secret = URLDecoder.decode(uri.rawUserInfo ?: "", "UTF-8")
        require(secret.isNotEmpty()) { "В ссылке нет ключа пользователя" }
        val query = (uri.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val settings = JSONObject().put("address", host).put("port", uri.port)
        if (scheme == "vless") {
            settings.put("id", secret).put("encryption", query["encryption"] ?: "none")
            query["flow"]?.let { settings.put("flow", it) }
        } else {
            settings.put("password", secret)
        }
        val stream = stream(query["type"] ?: "tcp", query["security"] ?: if (scheme == "trojan") "tls" else "none",
            query["sni"], query["path"], query["host"], query["serviceName"])
        if ((query["security"]) == "reality") {
            stream.put("realitySettings", JSONObject().put("serverName", query["sni"] ?: "").put("publicKey", query["pbk"] ?: "")
                .put("shortId", query["sid"] ?: "").put("fingerprint", query["fp"] ?: "chrome"))
        }
        val name = uri.rawFragment?.let { URLDecoder.decode(it, "UTF-8") }?.takeIf { it.isNotBlank() } ?: "$host:${uri.port}"
        return profile(name, scheme, host, uri.port, settings, stream)
    }

    private fun vmess(body: String): ImportedProfile {
        val json = runCatching {
            // Share links come in either alphabet: read the URL-safe one as the standard one.
            JSONObject(String(Base64.decode(body.trim().replace('-', '+').replace('_', '/'), Base64.DEFAULT), Charsets.UTF_8))
        }.getOrElse { throw IllegalArgumentException("Ссылка vmess:// не читается") }
        val host = json.optString("add").ifEmpty { throw IllegalArgumentException("В ссылке нет адреса сервера") }
        val port = json.optString("port").toIntOrNull()?.takeIf { it in 1..65535 }
            ?: throw IllegalArgumentException("В ссылке нет порта сервера")
        val id = json.optString("id").ifEmpty { throw IllegalArgumentException("В ссылке нет ключа пользователя") }
        val settings = JSONObject().put("address", host).put("port", port).put("id", id)
            .put("alterId", json.optString("aid").toIntOrNull() ?: 0).put("security", json.optString("scy").ifEmpty { "auto" })
        val stream = stream(json.optString("net").ifEmpty { "tcp" }, json.optString("tls").ifEmpty { "none" },
            json.optString("sni").ifEmpty { null }, json.optString("path").ifEmpty { null }, json.optString("host").ifEmpty { null },
            json.optString("path").ifEmpty { null })
        return profile(json.optString("ps").ifBlank { "$host:$port" }, "vmess", host, port, settings, stream)
    }

    private fun stream(network: String, security: String, sni: String?, path: String?, host: String?, service: String?): JSONObject {
        val stream = JSONObject().put("network", network).put("security", security)
        if (security == "tls") stream.put("tlsSettings", JSONObject().put("serverName", sni ?: host ?: ""))
        when (network) {
            "ws" -> stream.put("wsSettings", JSONObject().put("path", path ?: "/").put("host", host ?: ""))
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", service ?: ""))
        }
        return stream
    }

    private fun profile(name: String, protocol: String, host: String, port: Int, settings: JSONObject, stream: JSONObject) =
        PersonalProfile(
            id = UUID.randomUUID().toString(),
            name = name,
            protocol = protocol,
            host = host,
            port = port,
            outboundJson = JSONObject().put("protocol", protocol).put("settings", settings).put("streamSettings", stream).toString(),
            includeInAuto = true,
        )
}

/** The text of a document the user picked. */
fun readText(context: Context, uri: Uri): String =
    context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        ?: throw IllegalStateException("Файл не открывается")
