package com.dravefen.connect.personal

import org.json.JSONArray
import org.json.JSONObject

/**
 * @param outboundJson  xray-outbound JSON
 * @param includeInAuto участвует ли в режиме «Авто».
 */
data class PersonalProfile(
    val id: String,
    val name: String,
    val protocol: String,
    val host: String,
    val port: Int,
    val outboundJson: String,
    val includeInAuto: Boolean,
) {
    /**
     * A runnable Xray config around [outboundJson]: a SOCKS inbound on 127.0.0.1:10809, probed
     * right after the engine starts, and the direct and block outbounds the routes use.
     */
    fun toXrayConfig(): String = JSONObject()
        .put("log", JSONObject().put("loglevel", "warning"))
        .put(
            "inbounds",
            JSONArray().put(
                JSONObject().put("tag", "probe").put("listen", "127.0.0.1").put("port", 10809)
                    .put("protocol", "socks").put("settings", JSONObject().put("udp", true)),
            ),
        )
        .put(
            "outbounds",
            JSONArray()
                .put(JSONObject(outboundJson).put("tag", "proxy"))
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                .put(JSONObject().put("tag", "block").put("protocol", "blackhole")),
        )
        .toString()
}
