package com.garderel.data

import io.ktor.client.plugins.logging.Logger

/**
 * Routes Ktor client logging to api.logger under the GarderelApi tag.
 */
internal class ClientLogger(private val api: GarderelApi) : Logger {

    override fun log(message: String) {
        // Секреты редактируются до записи в лог.
        api.logger.d("GarderelApi") { message.redactSecrets() }
    }
}
