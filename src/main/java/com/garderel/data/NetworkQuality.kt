package com.garderel.data

/**
 * Качество связи глазами приложения.
 *
 * OFFLINE — сеть недоступна; FLAKY — несколько сбоев подряд при доступной
 * сети; ONLINE — последний запрос к серверу прошёл успешно.
 */
enum class NetworkQuality { ONLINE, FLAKY, OFFLINE }
