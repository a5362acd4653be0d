/*
 * Exposes the store's load() under a name for screen code.
 */
package com.dravefen.connect.ui.screens

import com.dravefen.connect.personal.PersonalProfilesStore

fun PersonalProfilesStore.loadPersonalProfiles() = load()
