package com.melnoria.oradohelper

/** Urutan langkah yang dijalankan berurutan; hanya flow_register yang dipakai. */
class Flow(
    val id: String,
    var name: String,
    val steps: MutableList<Step> = mutableListOf(),
)
