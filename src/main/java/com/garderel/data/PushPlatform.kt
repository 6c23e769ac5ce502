package com.garderel.data

/** The push platform of this install; [wire] is the value the server stores with the token. */
enum class PushPlatform(val wire: String) {
    ANDROID("android"),
}
