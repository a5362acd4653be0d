package com.dravefen.connect.ui.screens


/**
 * This is the profile screen. Lambda5 uses id 27 and lambda6 uses id 16; both fall to the else
 * branches and draw "Понятно" and "Не получилось".
 */
object ProfileScreenComposables {
    @JvmField
    val lambda1 = ComposableLambdaImpl(
        1832528532,
        ButtonContents.instance25,
        false
    )

    @JvmField
    val lambda2 = ComposableLambdaImpl(
        -1386914272,
        ButtonContents.instance26,
        false
    )

    @JvmField
    val lambda3 = ComposableLambdaImpl(
        -1261758533,
        DialogTexts.instance14,
        false
    )

    @JvmField
    val lambda4 = ComposableLambdaImpl(
        -1476587686,
        DialogTexts.instance15,
        false
    )

    @JvmField
    val lambda5 = ComposableLambdaImpl(
        189525107,
        ButtonContents.instance27,
        false
    )

    @JvmField
    val lambda6 = ComposableLambdaImpl(
        -1352755718,
        DialogTexts.instance16,
        false
    )
}
