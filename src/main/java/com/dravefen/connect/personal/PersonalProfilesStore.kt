package com.dravefen.connect.personal

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Свои серверы в файле приложения; его читают и экраны, и служба туннеля.
 * [replace] сохраняет список, только если сохранённый всё ещё равен показанному.
 */
class PersonalProfilesStore(context: Context) {
    private val file = File(context.filesDir, "personal_profiles.json")

    /** Throws when the file exists but cannot be read. */
    fun load(): List<PersonalProfile> = synchronized(LOCK) {
        if (!file.exists()) return emptyList()
        val array = JSONArray(file.readText())
        (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            PersonalProfile(
                o.getString("id"), o.getString("name"), o.getString("protocol"), o.getString("host"),
                o.getInt("port"), o.getString("outbound"), o.getBoolean("includeInAuto"),
            )
        }
    }

    /** Compare-and-set: throws IllegalStateException when the stored list is no longer [expected]. */
    fun replace(expected: List<PersonalProfile>, next: List<PersonalProfile>) = synchronized(LOCK) {
        check(load() == expected) { "Список серверов изменился — откройте экран заново" }
        val array = JSONArray()
        next.forEach {
            array.put(
                JSONObject().put("id", it.id).put("name", it.name).put("protocol", it.protocol).put("host", it.host)
                    .put("port", it.port).put("outbound", it.outboundJson).put("includeInAuto", it.includeInAuto),
            )
        }
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.writeText(array.toString())
        check(temp.renameTo(file)) { "Не удалось сохранить свои серверы" }
    }

    private companion object {
        val LOCK = Any()
    }
}
