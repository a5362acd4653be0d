package com.dravefen.connect.ui.screens


/**
 * These are the connect screen's buttons and the backup-channel dialog. Lambda1 to lambda3 use
 * ButtonContents ids 3 to 5, and lambda4 and lambda5 use DialogTexts ids 0 and 1.
 */
object ConnectScreenComposables {
    @JvmField
    val lambda1 = ComposableLambdaImpl(
        -80256402,
        ButtonContents.instance3,
        false
    )

    @JvmField
    val lambda2 = ComposableLambdaImpl(
        -12080202,
        ButtonContents.instance4,
        false
    )

    @JvmField
    val lambda3 = ComposableLambdaImpl(
        405808500,
        ButtonContents.instance5,
        false
    )

    @JvmField
    val lambda4 = ComposableLambdaImpl(
        2097862991,
        DialogTexts.INSTANCE,
        false
    )

    @JvmField
    val lambda5 = ComposableLambdaImpl(
        159323694,
        DialogTexts.instance1,
        false
    )
}
