package com.garderel.data

/**
 * Минимальный лог-порт для data/VM: сообщение передаётся лямбдой, чтобы реализация
 * могла строить строку только когда лог действительно нужен.
 */
interface Logger {
    /**
     * The lambda lets an implementation skip building strings it won't log.
     */
    fun d(tag: String, message: () -> String)
    fun e(tag: String, throwable: Throwable? = null, message: () -> String)
    fun w(tag: String, throwable: Throwable? = null, message: () -> String)
}
