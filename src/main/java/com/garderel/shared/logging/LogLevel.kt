/*
 * Three log severities whose ordinals rise in declared order: DEBUG, WARN, ERROR.
 */
package com.garderel.shared.logging

enum class LogLevel {
    DEBUG,
    WARN,
    ERROR
}
