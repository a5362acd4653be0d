package com.dravefen.connect.personal

/** Обрезка пробелов по краям строк в `PersonalImporter.parseText()`. */
object LineTrimmer : (String) -> String {
    /**
     * Only leading and trailing whitespace is removed; inner spaces stay.
     */
    override fun invoke(s: String): String = s.trim()
}
