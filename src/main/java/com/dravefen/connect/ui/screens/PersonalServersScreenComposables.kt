package com.dravefen.connect.ui.screens


/**
 * The lambda numbers here are not in id order. Lambda2 to lambda9 use ids 16 and 18 to 24,
 * lambda13 and lambda14 use 11 and 12, and lambda16, lambda17, lambda19 and lambda20 use 13, 14,
 * 15 and 17. Check the id, not the lambda number, before changing a label.
 */
object PersonalServersScreenComposables {
    @JvmField
    val lambda1 = ComposableLambdaImpl(
        915336924,
        DialogTexts.instance7,
        false
    )

    /**
     * Id 16 is the check-link button.
     */
    @JvmField
    val lambda2 = ComposableLambdaImpl(
        -172146534,
        ButtonContents.instance16,
        false
    )

    @JvmField
    val lambda3 = ComposableLambdaImpl(
        571996561,
        ButtonContents.instance18,
        false
    )

    @JvmField
    val lambda4 = ComposableLambdaImpl(
        1216235847,
        ButtonContents.instance19,
        false
    )

    @JvmField
    val lambda5 = ComposableLambdaImpl(
        -315996546,
        ButtonContents.instance20,
        false
    )

    @JvmField
    val lambda6 = ComposableLambdaImpl(
        769361279,
        ButtonContents.instance21,
        false
    )

    @JvmField
    val lambda7 = ComposableLambdaImpl(
        117013426,
        ButtonContents.instance22,
        false
    )

    @JvmField
    val lambda8 = ComposableLambdaImpl(
        -672824672,
        ButtonContents.instance23,
        false
    )

    @JvmField
    val lambda9 = ComposableLambdaImpl(
        484707618,
        ButtonContents.instance24,
        false
    )

    @JvmField
    val lambda10 = ComposableLambdaImpl(
        810644455,
        DialogTexts.instance8,
        false
    )

    @JvmField
    val lambda11 = ComposableLambdaImpl(
        174054943,
        DialogTexts.instance9,
        false
    )

    @JvmField
    val lambda12 = ComposableLambdaImpl(
        -1273199942,
        DialogTexts.instance10,
        false
    )

    @JvmField
    val lambda13 = ComposableLambdaImpl(
        -1785035582,
        ButtonContents.instance11,
        false
    )

    @JvmField
    val lambda14 = ComposableLambdaImpl(
        514628992,
        ButtonContents.instance12,
        false
    )

    @JvmField
    val lambda15 = ComposableLambdaImpl(
        -228516133,
        DialogTexts.instance11,
        false
    )

    @JvmField
    val lambda16 = ComposableLambdaImpl(
        1326914179,
        ButtonContents.instance13,
        false
    )

    @JvmField
    val lambda17 = ComposableLambdaImpl(
        -668388543,
        ButtonContents.instance14,
        false
    )

    /**
     * This is the delete-server question. The delete, cancel and connection-drop texts are in
     * lambda16, lambda17 and lambda21.
     */
    @JvmField
    val lambda18 = ComposableLambdaImpl(
        -1411533668,
        DialogTexts.instance12,
        false
    )

    @JvmField
    val lambda19 = ComposableLambdaImpl(
        -1179645942,
        ButtonContents.instance15,
        false
    )

    @JvmField
    val lambda20 = ComposableLambdaImpl(
        1390479116,
        ButtonContents.instance17,
        false
    )

    @JvmField
    val lambda21 = ComposableLambdaImpl(
        1112879250,
        DialogTexts.instance13,
        false
    )
}
