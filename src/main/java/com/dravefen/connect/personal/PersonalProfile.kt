package com.dravefen.connect.personal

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
)
