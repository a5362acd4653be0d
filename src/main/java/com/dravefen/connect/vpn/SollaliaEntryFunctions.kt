/*
 * Packs four one-argument functions into one Lambda subclass and picks the body by classId; the
 * companion keeps one shared instance per id, used as a plain function value.
 */
package com.dravefen.connect.vpn

import kotlin.jvm.internal.Lambda

class SollaliaEntryFunctions(
    arity: Int,
    private val classId: Int,
) : Lambda<kotlin.Any?>(arity), kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Any?> {
    /**
     * Any id above 2 falls to the hex branch, where -1 and 255 both print ff.
     */
    override fun invoke(it: kotlin.Any?): kotlin.Any? = when (classId) {
        0 -> (it as Pair<*, CharSequence>).second
        1 -> (it as String).startsWith("last_handshake_time_sec=")
        2 -> run { val e = it as SollaliaEntries.Entry; "${e.ip}:8443@${e.pub}@${e.host}" }
        else -> "%02x".format((it as Number).toByte())
    }

    companion object {
        val PAIR_SECOND: SollaliaEntryFunctions = SollaliaEntryFunctions(1, 0)
        val HANDSHAKE_PREFIX: SollaliaEntryFunctions = SollaliaEntryFunctions(1, 1)
        val ENDPOINT: SollaliaEntryFunctions = SollaliaEntryFunctions(1, 2)
        val HEX_BYTE: SollaliaEntryFunctions = SollaliaEntryFunctions(1, 3)
    }
}
