package com.dravefen.connect.ui.screens


/**
 * These are the connect screen's buttons and the backup-channel dialog. The buttons use
 * ButtonContents ids 3 to 5, and the dialog's title and message use DialogTexts ids 0 and 1.
 */
object ConnectScreenComposables {
    @JvmField
    val serverSettingsLabel = ComposableLambdaImpl(
        -80256402,
        ButtonContents.instance3,
        false
    )

    @JvmField
    val switchLabel = ComposableLambdaImpl(
        -12080202,
        ButtonContents.instance4,
        false
    )

    @JvmField
    val cancelLabel = ComposableLambdaImpl(
        405808500,
        ButtonContents.instance5,
        false
    )

    @JvmField
    val reserveSwitchTitle = ComposableLambdaImpl(
        2097862991,
        DialogTexts.INSTANCE,
        false
    )

    @JvmField
    val reserveSwitchMessage = ComposableLambdaImpl(
        159323694,
        DialogTexts.instance1,
        false
    )
}
