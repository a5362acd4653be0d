/*
 * Draws one fixed Text for a dialog title, message or field hint, chosen by the classId each
 * instance is built with. Each instance is a two-argument function of a Composer and a changed
 * mask. invoke casts the composer, tests the skip condition, and otherwise draws its string
 * through withComposer. The class holds no state besides classId, so the seventeen companion
 * instances, covering ids 0 to 16, can be shared across screens.
 */
package com.dravefen.connect.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import kotlin.jvm.internal.Lambda

// Dialog titles, messages and field hints shared by several screens; classId selects the text.
class DialogTexts(private val classId: Int) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    /**
     * This is the two-argument form with no RowScope, used for dialog titles, messages and field
     * labels. classId picks the string.
     */
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // The cast assumes ComposerImpl, as in ButtonContents; another Composer type throws
        // here.
        val `$composer` = composer as ComposerImpl
        // Ids 0 and 1 are the backup-channel title and message, 3 and 4 the settings-saved title
        // and message, and 14 and 15 the delete-account title and message. Each pair is shown
        // together, so edit both.
        when (classId) {
            0 -> {
                // This skips only when the masked bits equal 2 and the composer allows skipping.
                // Example: changed 2 while skipping skips; changed 3 masks to 3 and redraws;
                // changed 0 redraws. The mask and target differ from ButtonContents, so don't
                // copy one check into the other class.
                if ((changed and 0xb) == 2 && `$composer`.skipping) {
                    `$composer`.skipToGroupEnd()
                } else {
                    // withComposer hands the block this same composer with changed fixed at 1, so
                    // the inner call does not see the bits the outer call was given.
                    withComposer(`$composer`) {
                        Text(
                            text = "Переключиться на резервный канал?"
                        )
                    }
                }
            }

            // The check is the same as for id 0. With changed 6, 6 and 0xb gives 2, so a skipping
            // composer skips; with changed 10, the mask leaves 10 and the text is redrawn.
            1 -> {
                if ((changed and 0xb) == 2 && `$composer`.skipping) {
                    `$composer`.skipToGroupEnd()
                } else {
                    withComposer(`$composer`) {
                        Text(
                            text = "Основное подключение будет разорвано. При отключении от резервного канала снова включится основной канал."
                        )
                    }
                }
            }

            // Id 2 is the hint for a field that takes an IP, a subnet or a site address.
            2 -> {
                if ((changed and 0xb) == 2 && `$composer`.skipping) {
                    `$composer`.skipToGroupEnd()
                } else {
                    withComposer(`$composer`) {
                        Text(
                            text = "IP, подсеть или адрес сайта"
                        )
                    }
                }
            }

            3 -> {
                if ((changed and 0xb) == 2 && `$composer`.skipping) {
                    `$composer`.skipToGroupEnd()
                } else {
                    withComposer(`$composer`) {
                        Text(
                            text = "Настройки сохранены"
                        )
                    }
                }
            }

            4 -> {
                if ((changed and 0xb) == 2 && `$composer`.skipping) {
                    `$composer`.skipToGroupEnd()
                } else {
                    withComposer(`$composer`) {
                        Text(
                            text = "Чтобы применить их сейчас, соединение ненадолго прервётся. Можно применить настройки при следующем подключении."
                        )
                    }
                }
            }

            // Id 5 is a sample email address shown as a field hint, not a label.
            5 -> {
                if ((changed and 0xb) == 2 && `$composer`.skipping) {
                    `$composer`.skipToGroupEnd()
                } else {
                    withComposer(`$composer`) {
                        Text(
                            text = "you@example.com"
                        )
                    }
                }
            }

            // Id 6 is the hint for the code from an email, and id 7 below is the hint for a server
            // link.
            6 -> {
                if ((changed and 0xb) == 2 && `$composer`.skipping) {
                    `$composer`.skipToGroupEnd()
                } else {
                    withComposer(`$composer`) {
                        Text(
                            text = "Код из письма"
                        )
                    }
                }
            }

            7 -> {
                if ((changed and 0xb) == 2 && `$composer`.skipping) {
                    `$composer`.skipToGroupEnd()
                } else {
                    withComposer(`$composer`) {
                        Text(
                            text = "Ссылка на сервер"
                        )
                    }
                }
            }

            // Id 8 is the "check before adding" text, and id 9 below is a plain name hint.
            8 -> {
                if ((changed and 0xb) == 2 && `$composer`.skipping) {
                    `$composer`.skipToGroupEnd()
                } else {
                    withComposer(`$composer`) {
                        Text(
                            text = "Проверка перед добавлением"
                        )
                    }
                }
            }

            9 -> {
                if ((changed and 0xb) == 2 && `$composer`.skipping) {
                    `$composer`.skipToGroupEnd()
                } else {
                    withComposer(`$composer`) {
                        Text(
                            text = "Имя"
                        )
                    }
                }
            }

            // Id 10 draws "UUID" unchanged; the id itself is text and is not formatted here.
            10 -> {
                if ((changed and 0xb) == 2 && `$composer`.skipping) {
                    `$composer`.skipToGroupEnd()
                } else {
                    withComposer(`$composer`) {
                        Text(
                            text = "UUID"
                        )
                    }
                }
            }

            11 -> {
                if ((changed and 0xb) == 2 && `$composer`.skipping) {
                    `$composer`.skipToGroupEnd()
                } else {
                    withComposer(`$composer`) {
                        Text(
                            text = "Имя сервера"
                        )
                    }
                }
            }

            // Id 12 asks whether to delete a server, and id 13 below warns that the current
            // connection may briefly drop.
            12 -> {
                if ((changed and 0xb) == 2 && `$composer`.skipping) {
                    `$composer`.skipToGroupEnd()
                } else {
                    withComposer(`$composer`) {
                        Text(
                            text = "Удалить сервер?"
                        )
                    }
                }
            }

            13 -> {
                if ((changed and 0xb) == 2 && `$composer`.skipping) {
                    `$composer`.skipToGroupEnd()
                } else {
                    withComposer(`$composer`) {
                        Text(
                            text = "Текущее соединение может ненадолго прерваться."
                        )
                    }
                }
            }

            14 -> {
                if ((changed and 0xb) == 2 && `$composer`.skipping) {
                    `$composer`.skipToGroupEnd()
                } else {
                    withComposer(`$composer`) {
                        Text(
                            text = "Удалить аккаунт?"
                        )
                    }
                }
            }

            15 -> {
                if ((changed and 0xb) == 2 && `$composer`.skipping) {
                    `$composer`.skipToGroupEnd()
                } else {
                    withComposer(`$composer`) {
                        Text(
                            text = "Доступ прекратится, а данные входа будут стёрты. Отменить это нельзя."
                        )
                    }
                }
            }

            else -> {
                // Id 16, and any id above 15, draws "Не получилось". A new message needs its own
                // branch above else.
                if ((changed and 0xb) == 2 && `$composer`.skipping) {
                    // As in every branch, skipping leaves the group's earlier output in place
                    // instead of drawing the fallback text again.
                    `$composer`.skipToGroupEnd()
                } else {
                    withComposer(`$composer`) {
                        Text(
                            text = "Не получилось"
                        )
                    }
                }
            }
        }
    }

    /**
     * INSTANCE holds id 0 and instanceN holds N, up to 16, which reaches the else branch.
     */
    companion object {
        @JvmField
        val INSTANCE = DialogTexts(0)

        @JvmField
        val instance1 = DialogTexts(1)

        @JvmField
        val instance2 = DialogTexts(2)

        @JvmField
        val instance3 = DialogTexts(3)

        @JvmField
        val instance4 = DialogTexts(4)

        @JvmField
        val instance5 = DialogTexts(5)

        @JvmField
        val instance6 = DialogTexts(6)

        @JvmField
        val instance7 = DialogTexts(7)

        @JvmField
        val instance8 = DialogTexts(8)

        @JvmField
        val instance9 = DialogTexts(9)

        @JvmField
        val instance10 = DialogTexts(10)

        @JvmField
        val instance11 = DialogTexts(11)

        @JvmField
        val instance12 = DialogTexts(12)

        @JvmField
        val instance13 = DialogTexts(13)

        @JvmField
        val instance14 = DialogTexts(14)

        @JvmField
        val instance15 = DialogTexts(15)

        /**
         * This instance and the one above it both end up in the last drawn text: 15 through its
         * own branch, and 16 through the else branch.
         */
        @JvmField
        val instance16 = DialogTexts(16)
    }
}
