package com.dravefen.connect.service

/**
 * A node reached directly: [endpoint] identifies it, [config] is its configuration.
 */
data class DirectNode(val endpoint: String, val config: String) {
    /** Stable, opaque label per endpoint — "Узел NNNN", same for the same node. */
    val displayLabel: String
        get() {
            // FNV-1a hash over the char codes, kept to 32 bits by the mask.
            val hash = endpoint.fold(0x811c9dc5L) { acc, c -> ((acc xor c.code.toLong()) * 16777619L) and 0xffffffffL }
            // hash % 9000 is 0..8999, so labels run 1000 to 9999; different endpoints can share
            // one.
            return "Узел ${1000 + (hash % 9000)}"
        }
}
