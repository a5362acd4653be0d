package com.dravefen.connect.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Runs [content] with a composer handed in by lowered code (the labels' invoke, the restart
 * lambdas, the nav routes); after the Compose compiler a composable lambda takes (Composer, Int).
 */
@Suppress("UNCHECKED_CAST")
fun withComposer(composer: Composer, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit)(composer, 1)
}

/** The label holders' form of a composable lambda: (key, block, tracked). */
fun ComposableLambdaImpl(key: Int, block: Any, tracked: Boolean): ComposableLambda =
    composableLambdaInstance(key, tracked, block)

/** A label holder as button content. */
@Suppress("UNCHECKED_CAST")
val ComposableLambda.row: @Composable RowScope.() -> Unit
    get() = this as @Composable RowScope.() -> Unit

/** A label holder as a title, text or field hint. */
@Suppress("UNCHECKED_CAST")
val ComposableLambda.text: @Composable () -> Unit
    get() = this as @Composable () -> Unit
