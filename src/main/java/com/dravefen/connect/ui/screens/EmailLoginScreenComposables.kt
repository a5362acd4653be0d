/*
 * Holds two hint fields, wrapping DialogTexts.instance5 and instance6 with distinct integer keys.
 */
package com.dravefen.connect.ui.screens


object EmailLoginScreenComposables {
    @JvmField
    val emailHint = ComposableLambdaImpl(
        -819728691,
        DialogTexts.instance5,
        false
    )

    @JvmField
    val codeHint = ComposableLambdaImpl(
        -2053717893,
        DialogTexts.instance6,
        false
    )
}
