/*
 * Fixed table of five endpoints, each with a host name, a key string and an IPv4 address;
 * SollaliaEntryFunctions.ENDPOINT joins each into one string.
 */
package com.dravefen.connect.vpn

object SollaliaEntries {

    data class Entry(val host: String, val pub: String, val ip: String)

    /**
     * List order is the literal's order.
     */
    val all: List<Entry> = listOf(
        Entry("node-a.example", "Y44ta9ZAPPUiIe/jLKH+QSqZz0WtuQdTft3okVPD1C0=", "203.0.113.10"),
        Entry("node-b.example", "F8ERKZY7IdKikaRQWmrvPpy/3dJGYri+3t+5dh2Tdhw=", "203.0.113.20"),
        Entry("node-c.example", "FpKWHnXQ6QPpY4x6RXd8vZa6uqoLtaWwSPVdObxkSCE=", "203.0.113.30"),
        Entry("node-d.example", "cAN+xEQUCOiwDyzU85haPrOoMOjTN3ZrgXdjtamvVn4=", "203.0.113.40"),
        Entry("node-e.example", "dRNKNJxwIfEfGfK8ech7rqOKtixlBm3ee4l1H7AKD1Q=", "203.0.113.50"),
    )
}
