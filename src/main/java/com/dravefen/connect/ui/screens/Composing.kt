package com.dravefen.connect.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.navigation.NavBackStackEntry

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

/**
 * A label holder as button content. The cast goes through a type parameter: a direct cast to a
 * function type checks the arity, and ComposableLambdaImpl reports the first one it implements.
 */
val ComposableLambda.row: @Composable RowScope.() -> Unit
    get() = erased(this)

/** A route holder as the content of a navigation destination. */
val ComposableLambda.route: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit
    get() = erased(this)

/** A label holder as a title, text or field hint. */
val ComposableLambda.text: @Composable () -> Unit
    get() = erased(this)

@Suppress("UNCHECKED_CAST")
private fun <T> erased(value: Any): T = value as T
