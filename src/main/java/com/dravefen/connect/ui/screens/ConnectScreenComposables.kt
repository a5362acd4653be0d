package com.dravefen.connect.ui.screens


/**
 * These are the connect screen's buttons and the backup-channel dialog. Lambda1 to lambda3 use
 * AuthScreenLambda1 ids 3 to 5, and lambda4 and lambda5 use ConnectScreenLambda4 ids 0 and 1.
 */
object ConnectScreenComposables {
    @JvmField
    val lambda1 = ComposableLambdaImpl(
        -80256402,
        AuthScreenLambda1.instance3,
        false
    )

    @JvmField
    val lambda2 = ComposableLambdaImpl(
        -12080202,
        AuthScreenLambda1.instance4,
        false
    )

    @JvmField
    val lambda3 = ComposableLambdaImpl(
        405808500,
        AuthScreenLambda1.instance5,
        false
    )

    @JvmField
    val lambda4 = ComposableLambdaImpl(
        2097862991,
        ConnectScreenLambda4.INSTANCE,
        false
    )

    @JvmField
    val lambda5 = ComposableLambdaImpl(
        159323694,
        ConnectScreenLambda4.instance1,
        false
    )
}
