// Stand-in for the Garderel backend, which can't be had (see StubServer.kt): what the Home dashboard reads and no other
// area serves, the exhibitions teaser (the seed's current and upcoming exhibitions, soonest first). The rest of Home
// (organisation, participations, recent contacts, unread counts) comes from the other areas' routes.
package com.garderel.stubs.server

import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

fun Route.homeRoutes(server: StubServer) {
    val store = server.store
    val state = server.exhibitions
    get("/exhibitions/feed") {
        val user = call.user(store)
        call.respond(state.exhibitions.filter { state.phase(it) != "past" }.take(FEED_SIZE).map { state.dto(it, user, call.lang) })
    }
}

private const val FEED_SIZE = 10
