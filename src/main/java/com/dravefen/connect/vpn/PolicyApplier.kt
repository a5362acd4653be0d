/*
 * Writes a company policy into a parsed Xray config in place: applyDns replaces the DNS servers
 * with the policy's DoH address, and applyRules adds routing rules for allowed domains, blocked
 * domains and BitTorrent traffic. applyRules puts its new rules ahead of any rules already under
 * routing, so Xray's ordered rule matching tries them first. It also makes sure a blackhole
 * outbound tagged "block" exists for the block rules to point at, and rule is the shared builder
 * of a domain rule aimed at one outbound tag.
 */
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
        // An existing dns object is edited in place, so its other keys stay; servers itself is
        // overwritten, which drops any servers the config already listed.
        val dns = root.optJSONObject("dns") ?: JSONObject().also { root.put("dns", it) }
        // Серверы DNS — DoH-адрес из политики.
        dns.put("servers", JSONArray().put(policy.dohUrl))
        // Имя DoH-хоста разрешаем статически через hosts.
        val hosts = dns.optJSONObject("hosts") ?: JSONObject()
        // Other hosts entries survive; only the DoH host's own entry is replaced.
        hosts.put(policy.dohHost!!, JSONArray().put(policy.dohIp))
        dns.put("hosts", hosts)
        Log.i("PolicyPatch", "политика: DNS переведён на резолвер компании (${policy.dohHost})")
    }

    public fun applyRules(root: JSONObject, policy: CorporatePolicy, blockedDomains: List<String>) {
        val rules: JSONArray = JSONArray()
        val allowDomains: List<String> = policy.allowDomains
        if (!allowDomains.isEmpty()) {
            val routing: JSONObject? = root.optJSONObject("routing")
            val balancers: JSONArray? = routing?.optJSONArray("balancers")
            val firstBalancer: JSONObject? = balancers?.optJSONObject(0)
            // optString gives an empty tag when the first balancer has none, and a missing
            // routing, balancers array or first element also ends in an empty tag, which sends the
            // code to the outbound search.
            var tag: String = firstBalancer?.optString("tag") ?: ""
            val allowRule: JSONObject
            if (tag.isNotBlank()) {
                val domainRule: JSONObject = JSONObject().put("type", "field")
                val allowed: JSONArray = JSONArray()
                for (domain: String? in allowDomains) {
                    allowed.put(domain)
                }
                allowRule = domainRule.put("domain", allowed).put("balancerTag", tag)
            } else {
                var proxyTag: String? = "proxy"
                val outbounds: JSONArray? = root.optJSONArray("outbounds")
                if (outbounds != null) {
                    // Takes the first outbound whose tag is not blank, "block" or "direct"; for
                    // tags [direct, vless-a, block] the allow rule goes to vless-a, and with no
                    // match it stays "proxy".
                    for (i in 0..<outbounds.length()) {
                        val outbound: JSONObject? = outbounds.optJSONObject(i)
                        tag = outbound?.optString("tag") ?: ""
                        if (tag.isNotBlank() && tag != "block" && tag != "direct") {
                            proxyTag = tag
                            break
                        }
                    }
                }
                allowRule = rule(proxyTag, allowDomains)
            }
            rules.put(allowRule)
        }
        // The caller's domains come first, then the policy's; duplicates are kept.
        val blocked: List<String> = blockedDomains + policy.blockDomains
        if (!blocked.isEmpty()) {
            rules.put(rule("block", blocked))
        }
        val blockTorrent: Boolean = policy.blockTorrent
        if (blockTorrent) {
            rules.put(JSONObject().put("type", "field").put("protocol", JSONArray().put("bittorrent"))
                .put("outboundTag", "block"))
        }
        // With no allow, block or torrent rule the config is left untouched and no block outbound
        // is added.
        if (rules.length() == 0) {
            return
        }
        var routing: JSONObject? = root.optJSONObject("routing")
        if (routing == null) {
            routing = JSONObject()
            root.put("routing", routing)
        }
        val existingRules: JSONArray = routing.optJSONArray("rules") ?: JSONArray()
        // Old rules follow the new ones, so existing [r1] plus new [allow, block] becomes [allow,
        // block, r1].
        for (i in 0..<existingRules.length()) {
            rules.put(existingRules.get(i))
        }
        routing.put("rules", rules)
        val outbounds: JSONArray = root.optJSONArray("outbounds") ?: JSONArray().also { root.put("outbounds", it) }
        var hasBlock = false
        for (i in 0..<outbounds.length()) {
            if ((outbounds.optJSONObject(i)?.optString("tag")) == "block") {
                hasBlock = true
                break
            }
        }
        // The block outbound is added even when the only new rule is an allow rule.
        if (!hasBlock) {
            outbounds.put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
        }
        Log.i(
            "PolicyPatch", "политика: правил " + rules.length() + " (разрешено " + allowDomains.size + ", " +
                    "запрещено " + blocked.size + ", торренты " + (if (blockTorrent) "режем" else "не трогаем") + ")"
        )
    }

    public fun rule(outboundTag: String?, domains: List<String>): JSONObject {
        val domainRule: JSONObject = JSONObject().put("type", "field")
        val domainList: JSONArray = JSONArray()
        for (domain: String? in domains) {
            domainList.put(domain)
        }
        return domainRule.put("domain", domainList).put("outboundTag", outboundTag)
    }
}
