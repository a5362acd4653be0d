/*
 * Reads a picked file and parses it into profile previews off the main thread, reporting progress
 * and failure through caller-owned Compose state.
 */
package com.dravefen.connect.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dravefen.connect.personal.ImportedProfile
import com.dravefen.connect.personal.PersonalImporter
import com.dravefen.connect.personal.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openPersonalFile(busy: MutableState<Boolean>, context: Context, uri: Uri, preview: MutableState<List<ImportedProfile>>, error: MutableState<String?>) {
    busy.value = true
    try {
        val text = withContext(Dispatchers.IO) { readText(context, uri) }
        preview.value = withContext(Dispatchers.IO) { PersonalImporter.parseText(text) }
        // Cleared only after both steps succeed.
        error.value = null
    } catch (_: Exception) {
        // Any read or parse exception ends here, and preview keeps its previous list.
        error.value = "Не удалось прочитать файл профилей"
    } finally {
        // Runs on every exit, so busy never stays true.
        busy.value = false
    }
}
