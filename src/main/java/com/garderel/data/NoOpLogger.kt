package com.garderel.data

/** Logger of release builds: drops everything, without building the messages. */
object NoOpLogger : Logger {
    override fun d(tag: String, message: () -> String) = Unit
    override fun e(tag: String, throwable: Throwable?, message: () -> String) = Unit
    override fun w(tag: String, throwable: Throwable?, message: () -> String) = Unit
}
