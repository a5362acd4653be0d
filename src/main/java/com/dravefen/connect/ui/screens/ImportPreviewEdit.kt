/*
 * Builds edit callbacks for the import preview. Each call copies the incoming list, replaces the
 * profile at idx with a changed copy, and publishes the new list through preview.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.runtime.MutableState

import com.dravefen.connect.personal.PersonalProfile

import org.json.JSONObject

/**
 * Edits one server of the import preview: [kind] 0 renames it, 1 replaces the id
 * in the outbound settings, any other value sets its flag.
 */
internal class ImportPreviewEdit(
  private val incoming: List<PersonalProfile>,
  private val idx: Int,
  private val profile: PersonalProfile,
  private val preview: MutableState<Any?>,
  private val kind: Int,
) : Function1<Any, Unit> {
  /**
   * This constructor takes the profile first and always sets kind to 1, so it builds an id editor.
   */
  constructor(
    profile: PersonalProfile,
    incoming: List<PersonalProfile>,
    idx: Int,
    preview: MutableState<Any?>,
  ) : this(incoming, idx, profile, preview, 1)

  /**
   * The argument is cast by kind: String for 0 and 1, Boolean otherwise. A value of the wrong type
   * throws ClassCastException.
   */
  override operator fun invoke(it: Any) {
    when (kind) {
      0 -> {
        val next = incoming.toMutableList()
        next[idx] = profile.copy(name = it as String)
        preview.value = next
      }
      1 -> {
        // The outbound JSON is parsed afresh and must contain a settings object, or getJSONObject
        // throws JSONException. The edited object is written back as text with toString.
        val outbound = JSONObject(profile.outboundJson)
        outbound.getJSONObject("settings").put("id", it as String)
        val next = incoming.toMutableList()
        next[idx] = profile.copy(outboundJson = outbound.toString())
        preview.value = next
      }
      else -> {
        val next = incoming.toMutableList()
        next[idx] = profile.copy(includeInAuto = it as Boolean)
        preview.value = next
      }
    }
  }
}
