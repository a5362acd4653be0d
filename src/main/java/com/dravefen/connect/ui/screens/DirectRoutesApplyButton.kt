/*
 * Holds three untyped fields whose meaning depends on classId, and invoke casts them to whatever
 * the chosen branch needs. With classId 0 the fields are an app state, a back callback and a
 * boolean confirmation flag. These build the click action of a text button with a 48 dp minimum
 * height. Any other id treats the fields as a compose view, a URI handler and content, and
 * provides the common composition locals around that content.
 */
@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.dravefen.connect.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.platform.AndroidUriHandler
import androidx.compose.ui.platform.ProvideCommonCompositionLocals
import androidx.compose.ui.unit.dp
import com.dravefen.connect.model.AppState
import com.dravefen.connect.personal.ApplyDirectRoutesAction

// classId selects which of the three merged bodies runs.
class DirectRoutesApplyButton(
    val app: Any?,
    val onBack: Any?,
    val confirmApply: Any?,
    val classId: Int,
) {
    /**
     * Stores padding in app, content in onBack and the size state in confirmApply, with classId
     * fixed to 1.
     */
    constructor(
        confirmApply: MutableState<Size>,
        padding: PaddingValues,
        content: @Composable () -> Unit,
    ) : this(padding, content, confirmApply, 1)

    @Composable
    operator fun invoke() {
        // Any classId except 0, including the 1 set by the secondary constructor, takes the else
        // branch.
        when (classId) {
            0 -> {
                // Each click runs an ApplyDirectRoutesAction built from the cast fields plus the
                // argument 6, and its label comes from the shared applyNowLabel row.
                TextButton(
                    onClick = ApplyDirectRoutesAction(
                        app as AppState,
                        onBack as () -> Unit,
                        confirmApply as MutableState<Boolean>,
                        6,
                    ),
                    modifier = Modifier.heightIn(min = 48.dp),
                    content = DirectRoutesScreenComposables.applyNowLabel.row,
                )
            }
            else -> {
                // The cast fields fill the view, URI handler and content arguments in order.
                ProvideCommonCompositionLocals(
                    app as AndroidComposeView,
                    onBack as AndroidUriHandler,
                    confirmApply as @Composable () -> Unit,
                )
            }
        }
    }
}
