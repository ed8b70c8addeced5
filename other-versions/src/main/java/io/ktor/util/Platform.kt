/*
 * Names the runtime the program runs on; both JavaScript-family cases also record a browser or
 * Node host.
 */
package io.ktor.util

public sealed class Platform {
    public data object Native : Platform()
    public data object Jvm : Platform()
    public data class Js(public val jsPlatform: JsPlatform) : Platform()
    public data class WasmJs(public val jsPlatform: JsPlatform): Platform()

    public enum class JsPlatform { Browser, Node }
}
