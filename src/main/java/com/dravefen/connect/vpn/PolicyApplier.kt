package com.dravefen.connect.vpn

import android.util.Log
import com.dravefen.connect.model.CorporatePolicy
import org.json.JSONArray
import org.json.JSONObject

/** Правила компании в конфиге Xray: DNS компании, разрешённые и запрещённые домены, торренты. */
object PolicyApplier {
    public fun applyDns(root: JSONObject, policy: CorporatePolicy) {
        // Если DoH-резолвер не задан, DNS не трогаем.
        if (!policy.hasDns) return
        val dns = root.optJSONObject("dns") ?: JSONObject().also { root.put("dns", it) }
        // Серверы DNS — DoH-адрес из политики.
        dns.put("servers", JSONArray().put(policy.dohUrl))
        // Имя DoH-хоста разрешаем статически через hosts.
        val hosts = dns.optJSONObject("hosts") ?: JSONObject()
        hosts.put(policy.dohHost!!, JSONArray().put(policy.dohIp))
        dns.put("hosts", hosts)
        Log.i("PolicyPatch", "политика: DNS переведён на резолвер компании (${policy.dohHost})")
    }

    public fun applyRules(root: JSONObject, policy: CorporatePolicy, list: List<String>) {
        val array: JSONArray = JSONArray()
        val allowDomains: List<String> = policy.allowDomains
        if (!allowDomains.isEmpty()) {
            val routing: JSONObject? = root.optJSONObject("routing")
            val balancers: JSONArray? = routing?.optJSONArray("balancers")
            val firstBalancer: JSONObject? = balancers?.optJSONObject(0)
            var s: String = firstBalancer?.optString("tag") ?: ""
            val allowRule: JSONObject
            if (s.isNotBlank()) {
                val domain: JSONObject = JSONObject().put("type", "field")
                val array2: JSONArray = JSONArray()
                for (domain2: String? in allowDomains) {
                    array2.put(domain2)
                }
                allowRule = domain.put("domain", array2).put("balancerTag", s)
            } else {
                var str: String? = "proxy"
                val outbounds: JSONArray? = root.optJSONArray("outbounds")
                if (outbounds != null) {
                    for (i in 0..<outbounds.length()) {
                        val outbound: JSONObject? = outbounds.optJSONObject(i)
                        s = outbound?.optString("tag") ?: ""
                        if (s.isNotBlank() && s != "block" && s != "direct") {
                            str = s
                            break
                        }
                    }
                }
                allowRule = rule(str, allowDomains)
            }
            array.put(allowRule)
        }
        val list2: List<String> = list + policy.blockDomains
        if (!list2.isEmpty()) {
            array.put(rule("block", list2))
        }
        val blockTorrent: Boolean = policy.blockTorrent
        if (blockTorrent) {
            array.put(JSONObject().put("type", "field").put("protocol", JSONArray().put("bittorrent"))
                .put("outboundTag", "block"))
        }
        if (array.length() == 0) {
            return
        }
        var routing: JSONObject? = root.optJSONObject("routing")
        if (routing == null) {
            routing = JSONObject()
            root.put("routing", routing)
        }
        val existingRules: JSONArray = routing.optJSONArray("rules") ?: JSONArray()
        for (i in 0..<existingRules.length()) {
            array.put(existingRules.get(i))
        }
        routing.put("rules", array)
        val outbounds: JSONArray = root.optJSONArray("outbounds") ?: JSONArray().also { root.put("outbounds", it) }
        var hasBlock = false
        for (i in 0..<outbounds.length()) {
            if ((outbounds.optJSONObject(i)?.optString("tag")) == "block") {
                hasBlock = true
                break
            }
        }
        if (!hasBlock) {
            outbounds.put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
        }
        Log.i(
            "PolicyPatch", "политика: правил " + array.length() + " (разрешено " + allowDomains.size + ", " +
                    "запрещено " + list2.size + ", торренты " + (if (blockTorrent) "режем" else "не трогаем") + ")"
        )
    }

    public fun rule(str: String?, list: List<String>): JSONObject {
        val domain: JSONObject = JSONObject().put("type", "field")
        val array: JSONArray = JSONArray()
        for (domain2: String? in list) {
            array.put(domain2)
        }
        return domain.put("domain", array).put("outboundTag", str)
    }
}
