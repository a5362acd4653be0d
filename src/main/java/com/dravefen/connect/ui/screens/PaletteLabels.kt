/*
 * Draws one fixed label as a Compose Text, picked by classId when invoked. Colours come from the
 * given GfiPalette: muted for neutral labels and hints, accent for the edit link, and warn for the
 * last two labels.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dravefen.connect.ui.theme.GfiPalette

// Button and list-item labels; classId picks which label is drawn.
class PaletteLabels(
    private val palette: GfiPalette,
    private val classId: Int,
) {
    /**
     * Must be called from a composable context, and each call emits exactly one Text.
     */
    @Composable
    operator fun invoke(scope: Any) {
        when (classId) {
            0 ->
                Text(
                    text = "Отменить",
                    color = palette.muted,
                    fontSize = 11.5.sp,
                )
            1 ->
                Text("изменить", color = palette.accent, fontSize = 12.5.sp)
            2 ->
                Text("Назад", color = palette.muted, fontSize = 11.5.sp)
            // Only the two hint texts get a modifier, with vertical padding of 14 dp here and 8 dp
            // below.
            3 ->
                Text(
                    "Список узлов придёт вместе с подпиской",
                    modifier = Modifier.padding(vertical = 14.dp),
                    color = palette.muted,
                    fontSize = 12.sp,
                )
            4 ->
                Text(
                    "Задержки измеряются при выключенном подключении",
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = palette.muted,
                    fontSize = 11.sp,
                )
            // This label and the else branch, which covers any classId other than 0–5, pass no
            // fontSize, so they keep the default text size.
            5 ->
                Text("Выйти", color = palette.warn)
            else ->
                Text("Удалить", color = palette.warn)
        }
    }
}
