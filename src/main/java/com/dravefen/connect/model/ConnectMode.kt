package com.dravefen.connect.model

/** Режим подключения; [id] хранится в "settings.connectMode". */
enum class ConnectMode(val id: String) {
    AUTO("auto"),
    MAIN("main"),
    SOLLALIA("sollalia");

    /**
     * Declares no fields or methods, so it carries no state.
     */
    companion object
}

/** Фактически выбранный маршрут: основной канал или Sollalia. */
typealias ActiveMode = ConnectMode
