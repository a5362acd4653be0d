/*
 * Holds the direct-routes labels: ButtonContents ids 6 to 10 draw the subdomain help, add, save,
 * apply-now and later buttons, and routeHint, savedTitle and savedMessage use
 * DialogTexts.instance2 to instance4. Each field wraps one shared instance with its own integer
 * key.
 */
package com.dravefen.connect.ui.screens


object DirectRoutesScreenComposables {
    @JvmField
    val subdomainHelpLabel = ComposableLambdaImpl(
        1183271707,
        ButtonContents.instance6,
        false
    )

    @JvmField
    val routeHint = ComposableLambdaImpl(
        337935544,
        DialogTexts.instance2,
        false
    )

    @JvmField
    val addLabel = ComposableLambdaImpl(
        -145300978,
        ButtonContents.instance7,
        false
    )

    @JvmField
    val saveLabel = ComposableLambdaImpl(
        1642551685,
        ButtonContents.instance8,
        false
    )

    @JvmField
    val applyNowLabel = ComposableLambdaImpl(
        -716934434,
        ButtonContents.instance9,
        false
    )

    @JvmField
    val laterLabel = ComposableLambdaImpl(
        -299045732,
        ButtonContents.instance10,
        false
    )

    @JvmField
    val savedTitle = ComposableLambdaImpl(
        1393008759,
        DialogTexts.instance3,
        false
    )

    @JvmField
    val savedMessage = ComposableLambdaImpl(
        -545530538,
        DialogTexts.instance4,
        false
    )
}
