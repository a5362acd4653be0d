package com.dravefen.connect.model

import com.dravefen.connect.service.DirectNode

/** Куда подключаемся. */
sealed class ConnectionTarget {
    /** Балансировщик GFI AI Network. */
    data object Balancer : ConnectionTarget()

    /** Одна конкретная локация. */
    data class Node(val node: DirectNode) : ConnectionTarget()

    /** Резервный контур. */
    data object Reserve : ConnectionTarget()

    /** Указанный пользователем свой personal-сервер. */
    data class Personal(val id: String, val name: String) : ConnectionTarget()

    /** «Авто» по своим personal-серверам. */
    data object PersonalAuto : ConnectionTarget()

    /**
     * The when has no else, so a new subclass will not compile until it gets a title; Node and
     * Personal titles come from their data.
     */
    val title: String
        get() = when (this) {
            Balancer -> "GFI AI Network"
            is Node -> node.displayLabel
            Reserve -> "Резерв"
            is Personal -> name
            PersonalAuto -> "Мои сервера · Авто"
        }
}
