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
            val bs = context.assets.open("geosite.dat").use { inputStream ->
                val byteArrayOutputStream = ByteArrayOutputStream(maxOf(8192, inputStream.available()))
                inputStream.copyTo(byteArrayOutputStream)
                byteArrayOutputStream.toByteArray()
            }
            // Переписываем только если файла ещё нет или он другого размера.
            if (!file.exists() || file.length() != bs.size.toLong()) {
                dir.mkdirs()
                file.writeBytes(bs)
                Log.i("XrayEngine", "файл категорий разложен: ${file.length()}")
            }
            val start = JSONObject().put("apiVersion", 1).put("method", "setDatDir")
                .put("payload", JSONObject().put("datDir", dir.absolutePath))
            val obj = RenreNo.invoke(start.toString())
            if (!JSONObject(obj).optBoolean("success")) {
                Log.w("XrayEngine", "каталог данных не принят: $obj")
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
        val start = JSONObject().put("apiVersion", 1).put("method", "runXrayFromJson")
            .put("payload", JSONObject().put("configJSON", configJSON))
        val obj = RenreNo.invoke(start.toString())
        val obj2 = runCatching { JSONObject(obj) }.getOrNull()
            ?: throw IllegalStateException("runXrayFromJson: invalid renreNo response: $obj")
        if (!obj2.optBoolean("success")) {
            val s1 = obj2.optString("error").ifEmpty { "unknown error" }
            val s2 = "runXrayFromJson failed: $s1"
            throw IllegalStateException(s2)
        }
    }

    public fun stopIgnoringErrors() {
        runCatching {
            RenreNo.invoke(JSONObject().put("apiVersion", 1).put("method", "stopXray").toString())
        }
    }
}
