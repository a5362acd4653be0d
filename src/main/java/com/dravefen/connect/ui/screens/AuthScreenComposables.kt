/*
 * Holds the sign-in labels as fields, each wrapping ButtonContents id 0, 1 or 2 (Telegram, email,
 * retry) with its own integer key.
 */
package com.dravefen.connect.ui.screens


object AuthScreenComposables {
    @JvmField
    val telegramLoginLabel = ComposableLambdaImpl(
        744587990,
        ButtonContents.INSTANCE,
        false
    )

    @JvmField
    val emailLoginLabel = ComposableLambdaImpl(
        788910296,
        ButtonContents.instance1,
        false
    )

    @JvmField
    val retryLabel = ComposableLambdaImpl(
        -861274338,
        ButtonContents.instance2,
        false
    )
}
