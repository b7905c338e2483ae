/*
 * The whole app configuration that Store keeps in config.json. A key missing from the file gets the
 * default given here.
 */
package com.melnoria.oradohelper

/** Seluruh konfigurasi aplikasi. */
class AppConfig(
    var targetPackage: String = "id.co.orado",
    var tapDelayMs: Long = 400,
    var registerToleranceSeconds: Int = 60,
    var syncLeadSeconds: Int = 300,
    var pinUnlockEnabled: Boolean = false,
    var lockPin: String = "",
    var pinLastResult: String = "",
    val accounts: MutableList<Account> = mutableListOf(),
    val flows: MutableList<Flow> = mutableListOf(Flow(id = "flow_register", name = "Daftar turnamen")),
    val schedules: MutableList<Schedule> = mutableListOf(),
    val runs: MutableList<RunEntry> = mutableListOf(),
)
