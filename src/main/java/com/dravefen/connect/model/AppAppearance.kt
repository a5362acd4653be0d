package com.dravefen.connect.model

/** Оформление приложения; [id] хранится в "settings.appearance". */
enum class AppAppearance(val id: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark"),
}
