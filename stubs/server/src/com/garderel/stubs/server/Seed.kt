// Stand-in for the Garderel backend, which can't be had (see StubServer.kt): the catalogue that no endpoint creates
// (exhibition categories, exhibitions, companies), read from a seed file (stubs/server/seed.json) given at start.
// The lists stay raw JSON objects until an area's endpoints serve them; companies are organisations from the start.
package com.garderel.stubs.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import java.io.File

@Serializable
class Seed(
    val categories: List<JsonObject> = emptyList(),
    val exhibitions: List<JsonObject> = emptyList(),
    val companies: List<JsonObject> = emptyList(),
) {
    companion object {
        /** The seed in [file]; an absent file (null) gives an empty catalogue. */
        fun load(file: File?): Seed = file?.let { StubJson.decodeFromString(serializer(), it.readText()) } ?: Seed()
    }
}
