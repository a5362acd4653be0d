/*
 * Collects the personal-servers labels: ButtonContents ids 11 to 24 for buttons, and
 * DialogTexts.instance7 to instance13 for the hint, title and message fields, each wrapped with
 * its own integer key. Each id has its own branch in ButtonContents, so fields that show the same
 * text can still be changed one at a time.
 */
package com.dravefen.connect.ui.screens


/**
 * The labels here are not in id order. checkLinkLabel to importCancelLabel use ids 16 and 18 to
 * 24, the rename buttons use 11 and 12, and the remove and connect buttons use 13, 14, 15 and 17.
 * Check the id, not the order here, before changing a label.
 */
object PersonalServersScreenComposables {
    /**
     * The DialogTexts fields in this object take instance7 to instance13 in the order they appear.
     */
    @JvmField
    val linkHint = ComposableLambdaImpl(
        915336924,
        DialogTexts.instance7,
        false
    )

    @JvmField
    val checkLinkLabel = ComposableLambdaImpl(
        -172146534,
        ButtonContents.instance16,
        false
    )

    @JvmField
    val importFileLabel = ComposableLambdaImpl(
        571996561,
        ButtonContents.instance18,
        false
    )

    @JvmField
    val connectLabel = ComposableLambdaImpl(
        1216235847,
        ButtonContents.instance19,
        false
    )

    /**
     * renameLabel uses id 20, whose branch draws Имя.
     */
    @JvmField
    val renameLabel = ComposableLambdaImpl(
        -315996546,
        ButtonContents.instance20,
        false
    )

    @JvmField
    val deleteLabel = ComposableLambdaImpl(
        769361279,
        ButtonContents.instance21,
        false
    )

    @JvmField
    val connectAutoLabel = ComposableLambdaImpl(
        117013426,
        ButtonContents.instance22,
        false
    )

    @JvmField
    val importConfirmLabel = ComposableLambdaImpl(
        -672824672,
        ButtonContents.instance23,
        false
    )

    /**
     * importCancelLabel (24) draws Отмена from a branch separate from renameCancelLabel (12),
     * removeCancelLabel (14) and connectCancelLabel (17).
     */
    @JvmField
    val importCancelLabel = ComposableLambdaImpl(
        484707618,
        ButtonContents.instance24,
        false
    )

    @JvmField
    val importPreviewTitle = ComposableLambdaImpl(
        810644455,
        DialogTexts.instance8,
        false
    )

    @JvmField
    val nameHint = ComposableLambdaImpl(
        174054943,
        DialogTexts.instance9,
        false
    )

    @JvmField
    val uuidHint = ComposableLambdaImpl(
        -1273199942,
        DialogTexts.instance10,
        false
    )

    /**
     * Id 11 draws Сохранить, the same text as DirectRoutesScreenComposables.saveLabel with id 8.
     */
    @JvmField
    val renameSaveLabel = ComposableLambdaImpl(
        -1785035582,
        ButtonContents.instance11,
        false
    )

    @JvmField
    val renameCancelLabel = ComposableLambdaImpl(
        514628992,
        ButtonContents.instance12,
        false
    )

    @JvmField
    val renameTitle = ComposableLambdaImpl(
        -228516133,
        DialogTexts.instance11,
        false
    )

    /**
     * Ids 13 and 21 (deleteLabel) both draw Удалить.
     */
    @JvmField
    val removeConfirmLabel = ComposableLambdaImpl(
        1326914179,
        ButtonContents.instance13,
        false
    )

    @JvmField
    val removeCancelLabel = ComposableLambdaImpl(
        -668388543,
        ButtonContents.instance14,
        false
    )

    @JvmField
    val removeTitle = ComposableLambdaImpl(
        -1411533668,
        DialogTexts.instance12,
        false
    )

    /**
     * Id 15 draws Подключить, as connectLabel's id 19 does.
     */
    @JvmField
    val connectConfirmLabel = ComposableLambdaImpl(
        -1179645942,
        ButtonContents.instance15,
        false
    )

    @JvmField
    val connectCancelLabel = ComposableLambdaImpl(
        1390479116,
        ButtonContents.instance17,
        false
    )

    @JvmField
    val removeMessage = ComposableLambdaImpl(
        1112879250,
        DialogTexts.instance13,
        false
    )
}
