package com.melnoria.oradohelper

/** Log satu eksekusi. */
data class RunEntry(
    val id: String,
    val accountLabel: String,
    val startedAt: Long,
    val status: String,
    val message: String,
    val lines: List<String>,
    val shots: List<String> = emptyList()
)
