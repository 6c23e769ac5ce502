// Stand-in for the KMP-NativeCoroutines annotations (com.rickclephas.kmp:kmp-nativecoroutines-annotations), which no
// registry reachable here serves. They only mark flows for the library's Swift code generator; on Android they do nothing.
package com.rickclephas.kmp.nativecoroutines

/** Marks a StateFlow property to be exposed to Swift as a native state. */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.BINARY)
annotation class NativeCoroutinesState
