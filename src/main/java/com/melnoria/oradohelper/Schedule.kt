/*
 * Holds one automatic run schedule as mutable settings, with helpers that render its time and
 * weekdays as short display text.
 */
package com.melnoria.oradohelper

/** Jadwal otomatis: jam+menit (opsional detik) pada hari-hari tertentu. */
class Schedule(
    val id: String,
    var label: String,
    var accountId: String,
    var enabled: Boolean = true,
    var hour: Int = 19, var minute: Int = 55, var second: Int = 0,
    var days: MutableList<Int> = mutableListOf(0, 1, 2, 3, 4, 5, 6), // 0=Min..6=Sab
    var registerFlowId: String = "flow_register",
    var lastSlotKey: String? = null,
) {
    fun timeText() = "%02d:%02d:%02d".format(hour, minute, second)
    fun daysText(): String {
        // An empty day list and a full seven-day list both read as every day.
        if (days.isEmpty() || days.size == 7) return "setiap hari"
        val names = listOf("Min", "Sen", "Sel", "Rab", "Kam", "Jum", "Sab")
        return days.sorted().joinToString(", ") { names.getOrElse(it) { "?" } }
    }
}
