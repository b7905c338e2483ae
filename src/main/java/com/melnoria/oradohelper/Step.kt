/*
 * Holds one recorded input action, whose used fields depend on its type, and renders it as a short
 * Indonesian label.
 */
package com.melnoria.oradohelper

/** Satu langkah: type = tap | swipe | type | wait | key | back | home | launch. */
data class Step(
    var type: String,
    var x: Double? = null, var y: Double? = null,
    var x2: Double? = null, var y2: Double? = null,
    var text: String? = null,
    var ms: Long? = null,
    var key: String? = null,
    var afterMs: Long? = null
) {
    /**
     * Missing values fall back to Enter, empty text or 1000 ms; unknown types show their raw name.
     */
    fun describe(): String = when (type) {
        "launch" -> "buka aplikasi Orado"
        "key" -> "tekan ${key ?: "Enter"}"
        "tap" -> "klik (${fmt(x)}, ${fmt(y)})"
        "back" -> "tombol kembali"
        "home" -> "tombol home"
        "type" -> "ketik \"${(text ?: "").take(24)}\""
        "wait" -> "tunggu ${ms ?: 1000} ms"
        "swipe" -> "geser (${fmt(x)}, ${fmt(y)}) → (${fmt(x2)}, ${fmt(y2)})"
        else -> type
    }
    /**
     * Three decimals, or a dash when absent.
     */
    private fun fmt(v: Double?) = if (v != null) "%.3f".format(v) else "-"
}
