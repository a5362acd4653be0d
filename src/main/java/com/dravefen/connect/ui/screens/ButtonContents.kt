/*
 * Draws what goes inside a button's row slot: for two ids an icon and text, for the rest text
 * only, with one class covering 28 labels chosen by the constructor integer. The companion creates
 * one instance for each id from 0 to 27. Each field in the screen objects wraps one of these
 * instances in a ComposableLambdaImpl. On each invoke, the changed mask and the composer's
 * skipping flag decide whether to draw or skip to the group end, and then classId picks the
 * branch. Ids 0 to 26 have their own branches, and any other id, 27 included, falls to else.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Lambda

// Button contents shared by several screens; classId selects which one is drawn.
class ButtonContents(private val classId: Int) : Lambda<Unit>(3), Function3<RowScope, Composer, Int, Unit> {
    /**
     * Receives a RowScope, the composer and the changed mask; rowScope is never read, and the two
     * icon branches open their own Row instead.
     */
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        intValue: Int
    ) {
        // This local val shadows the name Modifier with the Modifier companion, so Modifier.size
        // in the icon branches starts from an empty modifier chain.
        val Modifier = Modifier
        // The incoming changed mask is copied as is; no branch adds bits to it before the skip
        // check.
        val `$dirty` = intValue
        // The cast throws ClassCastException if a Composer that is not a ComposerImpl is passed;
        // skipping and skipToGroupEnd below are read through this reference.
        val `$composer` = composer as ComposerImpl
        // Ids 0 to 26 each have a branch; any other value, including 27 from instance27 and any
        // negative id, reaches else.
        when (classId) {
            // Id 0, used by AuthScreenComposables.telegramLoginLabel, draws a Send icon beside its
            // text.
            0 -> {
                // This skip test is repeated in every branch: a skip is possible only when bit
                // 0x10 is set and bits 0x01 and 0x40 are clear. With intValue 16, 16 and 0x51 is
                // 16, so if the composer is skipping it jumps to the group end. With 17 the result
                // is 17, and with 0 it is 0, so in both cases the content is drawn even while
                // skipping.
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        // The inner Row spaces icon and text 8 dp apart and centres them
                        // vertically, whatever arrangement the caller's row uses.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The 17 dp icon has a null contentDescription, so accessibility
                            // services treat it as decorative and the accessible label comes from
                            // the Text alone; the AutoMirrored Send icon flips in right-to-left
                            // layouts.
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.Send,
                                contentDescription = null,
                                modifier = Modifier.size(17.dp)
                            )
                            Text(
                                text = "Войти через Telegram"
                            )
                        }
                    }
                } else {
                    // Skipping leaves the content from the previous composition in place for this
                    // group instead of emitting it again.
                    `$composer`.skipToGroupEnd()
                }
            }

            // Id 1, used by emailLoginLabel, has the same layout as id 0 but shows the Email icon.
            1 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Email,
                                contentDescription = null,
                                modifier = Modifier.size(17.dp)
                            )
                            Text(
                                text = "Войти через email"
                            )
                        }
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            // Id 2 (retryLabel) and every id after it draw only a Text, with no icon or Row.
            2 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Попробовать снова"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            // Ids 3 to 5 serve ConnectScreenComposables as serverSettingsLabel, switchLabel and
            // cancelLabel.
            3 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Выбор сервера и настройки"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            4 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Переключиться"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            // Id 5 is one of six branches that draw Отмена (5, 12, 14, 17, 24 and 26); each is
            // separate, so editing one leaves the other five unchanged.
            5 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Отмена"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            // Ids 6 to 10 serve DirectRoutesScreenComposables, from subdomainHelpLabel to
            // laterLabel.
            6 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Как работают поддомены?"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            7 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Добавить"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            // Id 8 (saveLabel) and id 11 (renameSaveLabel) both draw Сохранить, but from separate
            // branches.
            8 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Сохранить"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            9 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Применить сейчас"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            10 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Позже"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            // Ids 11 to 24 all serve PersonalServersScreenComposables, starting with
            // renameSaveLabel.
            11 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Сохранить"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            12 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Отмена"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            // Id 13 (removeConfirmLabel) and id 21 (deleteLabel) both draw Удалить.
            13 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Удалить"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            14 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Отмена"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            // Id 15 is connectConfirmLabel; id 19 (connectLabel) draws the same Подключить.
            15 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Подключить"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            // Id 16 is checkLinkLabel, while id 17, between it and 18, belongs to
            // connectCancelLabel.
            16 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Проверить ссылку"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            17 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Отмена"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            18 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Импорт из файла"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            19 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Подключить"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            // Id 20 is used by PersonalServersScreenComposables.renameLabel.
            20 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Имя"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            21 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Удалить"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            // Id 22 (connectAutoLabel) is the only text here with a middle-dot separator.
            22 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Подключить свои · Авто"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            // Id 23 (importConfirmLabel) draws Добавить, as id 7 (addLabel) does.
            23 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Добавить"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            24 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Отмена"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            // Ids 25 and 26 serve ProfileScreenComposables as supportLabel and deleteCancelLabel.
            25 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Написать в поддержку"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            26 -> {
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Отмена"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            else -> {
                // The fallback draws Понятно for id 27 (ProfileScreenComposables.understoodLabel)
                // and would draw the same for any id outside 0 to 26 given to the constructor.
                if ((`$dirty` and 0x51) != 16 || !`$composer`.skipping) {
                    withComposer(`$composer`) {
                        Text(
                            text = "Понятно"
                        )
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }
        }
    }

    /**
     * Holds one instance for each id; every ComposableLambdaImpl field in the screen objects
     * reuses one of these and does not construct ButtonContents itself.
     */
    companion object {
        /**
         * Id 0 is the only instance not named by its number.
         */
        @JvmField
        val INSTANCE = ButtonContents(0)

        @JvmField
        val instance1 = ButtonContents(1)

        @JvmField
        val instance2 = ButtonContents(2)

        @JvmField
        val instance3 = ButtonContents(3)

        @JvmField
        val instance4 = ButtonContents(4)

        @JvmField
        val instance5 = ButtonContents(5)

        @JvmField
        val instance6 = ButtonContents(6)

        @JvmField
        val instance7 = ButtonContents(7)

        @JvmField
        val instance8 = ButtonContents(8)

        @JvmField
        val instance9 = ButtonContents(9)

        @JvmField
        val instance10 = ButtonContents(10)

        @JvmField
        val instance11 = ButtonContents(11)

        @JvmField
        val instance12 = ButtonContents(12)

        @JvmField
        val instance13 = ButtonContents(13)

        @JvmField
        val instance14 = ButtonContents(14)

        @JvmField
        val instance15 = ButtonContents(15)

        @JvmField
        val instance16 = ButtonContents(16)

        @JvmField
        val instance17 = ButtonContents(17)

        @JvmField
        val instance18 = ButtonContents(18)

        @JvmField
        val instance19 = ButtonContents(19)

        @JvmField
        val instance20 = ButtonContents(20)

        @JvmField
        val instance21 = ButtonContents(21)

        @JvmField
        val instance22 = ButtonContents(22)

        @JvmField
        val instance23 = ButtonContents(23)

        @JvmField
        val instance24 = ButtonContents(24)

        @JvmField
        val instance25 = ButtonContents(25)

        @JvmField
        val instance26 = ButtonContents(26)

        /**
         * instance27 has no branch of its own, so it always draws the else text.
         */
        @JvmField
        val instance27 = ButtonContents(27)
    }
}
