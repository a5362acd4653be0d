package com.dravefen.connect.ui.screens


/**
 * This is the profile screen. understoodLabel uses id 27 and deleteFailedTitle uses id 16; both
 * fall to the else branches and draw "Понятно" and "Не получилось".
 */
object ProfileScreenComposables {
    @JvmField
    val supportLabel = ComposableLambdaImpl(
        1832528532,
        ButtonContents.instance25,
        false
    )

    @JvmField
    val deleteCancelLabel = ComposableLambdaImpl(
        -1386914272,
        ButtonContents.instance26,
        false
    )

    @JvmField
    val deleteAccountTitle = ComposableLambdaImpl(
        -1261758533,
        DialogTexts.instance14,
        false
    )

    @JvmField
    val deleteAccountMessage = ComposableLambdaImpl(
        -1476587686,
        DialogTexts.instance15,
        false
    )

    @JvmField
    val understoodLabel = ComposableLambdaImpl(
        189525107,
        ButtonContents.instance27,
        false
    )

    @JvmField
    val deleteFailedTitle = ComposableLambdaImpl(
        -1352755718,
        DialogTexts.instance16,
        false
    )
}
