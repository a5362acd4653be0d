package com.dravefen.connect.ui.screens


/**
 * These are the sign-in button contents for ids 0 to 2. Each integer key must stay fixed and
 * unique.
 */
object AuthScreenComposables {
    @JvmField
    val lambda1 = ComposableLambdaImpl(
        744587990,
        ButtonContents.INSTANCE,
        false
    )

    @JvmField
    val lambda2 = ComposableLambdaImpl(
        788910296,
        ButtonContents.instance1,
        false
    )

    @JvmField
    val lambda3 = ComposableLambdaImpl(
        -861274338,
        ButtonContents.instance2,
        false
    )
}
