/*
 * Builds the list of personal profile ids to rotate through for one connection: a Personal target
 * gives only its own profile, and any other target gives every profile marked includeInAuto in
 * random order.
 */
package com.dravefen.connect.model

import com.dravefen.connect.personal.PersonalProfilesStore
import com.dravefen.connect.vpn.DirectRouteResolver

internal class AppStateConnectPersonalIds(
    private val state: AppState,
    private val chosen: ConnectionTarget,
    private val plan: DirectRouteResolver.Plan,
) {
    fun ids(): List<String> {
        val allProfiles = PersonalProfilesStore(state.application).load()
        val rotation = when (chosen) {
            is ConnectionTarget.Personal -> allProfiles.filter { it.id == chosen.id }
            else -> allProfiles.filter { it.includeInAuto }.toMutableList().apply { shuffle() }
        }
        // Throws IllegalArgumentException when the chosen id matches no stored profile or no
        // profile is marked for auto.
        require(rotation.isNotEmpty())
        // Записи плана обхода применяются к каждому профилю ротации
        rotation.forEach { profile ->
            DirectRouteResolver.apply(profile.toXrayConfig(), plan.entries)
        }
        return rotation.map { it.id }
    }
}
