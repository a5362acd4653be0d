package com.dravefen.connect.model

/** Предупреждение о рабочем окне компании, показывается на экране подключения. */
typealias SessionWarning = String
