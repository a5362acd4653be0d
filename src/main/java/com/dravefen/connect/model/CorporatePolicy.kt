package com.dravefen.connect.model

/** Корпоративные правила. */
data class CorporatePolicy(
    val name: String?,
    val blockGeosite: List<String>,
    val blockDomains: List<String>,
    val allowDomains: List<String>,
    val blockTorrent: Boolean,
    val dohUrl: String?,
    val dohHost: String?,
    val dohIp: String?,
) {
    /**
     * DNS counts only when URL, host and IP are all non-blank; one missing disables it.
     */
    val hasDns: Boolean get() = !dohUrl.isNullOrBlank() && !dohHost.isNullOrBlank() && !dohIp.isNullOrBlank()
    /**
     * When false, the policy holds no rules at all.
     */
    val hasAnything: Boolean
        get() = hasDns || blockGeosite.isNotEmpty() || blockDomains.isNotEmpty()
            || allowDomains.isNotEmpty() || blockTorrent
}
