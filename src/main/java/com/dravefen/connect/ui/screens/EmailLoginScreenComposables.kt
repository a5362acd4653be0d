package com.dravefen.connect.ui.screens


/**
 * These are the email sign-in field texts: the sample address (id 5) and the emailed-code label
 * (id 6).
 */
object EmailLoginScreenComposables {
    @JvmField
    val lambda1 = ComposableLambdaImpl(
        -819728691,
        DialogTexts.instance5,
        false
    )

    @JvmField
    val lambda2 = ComposableLambdaImpl(
        -2053717893,
        DialogTexts.instance6,
        false
    )
}
