/*
 * Drives Xray through RenreNo, whose invoke takes a JSON request with apiVersion, method and
 * payload and answers with JSON that carries success and error. prepareAssets copies geosite.dat
 * from the app assets into files/xray-assets and points the engine at that folder.
 * registerSocketProtector hands RenreNo a socket-protecting callback, start runs a config and
 * stopIgnoringErrors stops it.
 */
package com.dravefen.connect.vpn

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import renreNo.DialerController
import renreNo.RenreNo

/** Движок Xray через renreNo: файл категорий, защита сокетов, запуск и остановка. */
object XrayEngine {
    public fun prepareAssets(context: Context) {
        val dir = File(context.filesDir, "xray-assets")
        val file = File(dir, "geosite.dat")
        runCatching {
            val bytes = context.assets.open("geosite.dat").use { inputStream ->
                val buffer = ByteArrayOutputStream(maxOf(8192, inputStream.available()))
                inputStream.copyTo(buffer)
                buffer.toByteArray()
            }
            // Переписываем только если файла ещё нет или он другого размера.
            if (!file.exists() || file.length() != bytes.size.toLong()) {
                dir.mkdirs()
                file.writeBytes(bytes)
                Log.i("XrayEngine", "файл категорий разложен: ${file.length()}")
            }
            val request = JSONObject().put("apiVersion", 1).put("method", "setDatDir")
                .put("payload", JSONObject().put("datDir", dir.absolutePath))
            // setDatDir is sent on every call, even when the file was already in place; any
            // failure in this block, a non-JSON reply included, is only logged.
            val response = RenreNo.invoke(request.toString())
            if (!JSONObject(response).optBoolean("success")) {
                Log.w("XrayEngine", "каталог данных не принят: $response")
            }
        }.onFailure { Log.w("XrayEngine", "файл категорий не разложен: ${it.message}") }
    }

    public fun registerSocketProtector(function: (Int) -> Boolean) {
        val socketProtector: DialerController = SocketProtector(function)
        RenreNo.registerDialerController(socketProtector)
        // Тот же протектор используется и для DNS-запросов самого Xray.
        runCatching { RenreNo.setDNS(socketProtector, "1.1.1.1") }
    }

    public fun start(configJSON: String) {
        val request = JSONObject().put("apiVersion", 1).put("method", "runXrayFromJson")
            .put("payload", JSONObject().put("configJSON", configJSON))
        val response = RenreNo.invoke(request.toString())
        val reply = runCatching { JSONObject(response) }.getOrNull()
            ?: throw IllegalStateException("runXrayFromJson: invalid renreNo response: $response")
        if (!reply.optBoolean("success")) {
            // A reply with a missing or empty error field reports "unknown error".
            val error = reply.optString("error").ifEmpty { "unknown error" }
            val message = "runXrayFromJson failed: $error"
            throw IllegalStateException(message)
        }
    }

    public fun stopIgnoringErrors() {
        // Any exception from the stop request is dropped, and the reply is never read.
        runCatching {
            RenreNo.invoke(JSONObject().put("apiVersion", 1).put("method", "stopXray").toString())
        }
    }
}
