/*
 * The launcher screen: shows the stored configuration, the run log and both clocks, then corrects
 * the clock against the time servers off the main thread and shows the result.
 */
package com.melnoria.oradohelper

import android.app.Activity
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import kotlin.concurrent.thread
import kotlin.math.abs

/** Layar status: jam, pengaturan, akun, jadwal, langkah daftar dan riwayat. */
class MainActivity : Activity() {
    /**
     * Loaded once in onCreate and never reloaded, so the screen shows the configuration as it was
     * at launch.
     */
    private lateinit var config: AppConfig
    private lateinit var screen: TextView
    /**
     * Starts true so the first show() prints the sync-in-progress line; awaitScreen in the tests
     * polls until that line disappears.
     */
    private var syncing = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        config = Store.load(this)
        screen = TextView(this).apply { setPadding(24, 24, 24, 24) }
        setContentView(ScrollView(this).apply { addView(screen) })
        // The first render comes before calibration, so both clocks show at once; the corrected
        // clock uses whatever offset TimeSync already holds.
        show()
        // calibrate queries NTP and HTTPS time servers, and Android forbids network I/O on the
        // main thread.
        thread(name = "sinkron-jam") {
            val result = TimeSync.calibrate("buka aplikasi")
            // The summary is saved before the UI callback, so the second show() reads the new
            // result through savedSummary.
            TimeSync.saveSummary(this, result)
            // Only the UI thread touches views and syncing, so the flag flip and the re-render
            // cannot race with the first render.
            runOnUiThread {
                syncing = false
                show()
            }
        }
    }

    /**
     * Rebuilds the whole text from config and TimeSync's current state on every call; nothing is
     * updated in place.
     */
    private fun show() {
        val cfg = config
        screen.text = buildString {
            appendLine("Jam perangkat: ${TimeSync.clockText(TimeSync.deviceNow())}")
            appendLine("Jam terkoreksi: ${TimeSync.clockText(TimeSync.now())}")
            // A device that has never synced shows belum ada instead of an empty value.
            appendLine("Sinkronisasi terakhir: ${TimeSync.savedSummary(this@MainActivity).ifEmpty { "belum ada" }}")
            if (syncing) appendLine("Menyinkronkan jam…")
            // Uses the absolute offset, so the device clock running fast or slow both warn; an
            // 8000 ms skew crosses the threshold in the test.
            if (abs(TimeSync.offsetMs()) > TimeSync.WARN_OFFSET_MS) {
                appendLine("PERINGATAN: jam perangkat selisih ${TimeSync.state?.offsetText()} dari server waktu")
            }
            appendLine()
            appendLine("Pengaturan")
            appendLine("  Aplikasi target: ${cfg.targetPackage}")
            appendLine("  Jeda klik: ${cfg.tapDelayMs} ms")
            appendLine("  Toleransi daftar: ${cfg.registerToleranceSeconds} dtk")
            appendLine("  Sinkron jam sebelum jadwal: ${cfg.syncLeadSeconds} dtk")
            appendLine("  Buka kunci PIN: ${onOff(cfg.pinUnlockEnabled)}")
            appendLine("Akun (${cfg.accounts.size})")
            cfg.accounts.forEach { appendLine("  ${it.label} (${it.username}), ${onOff(it.enabled)}") }
            appendLine("Jadwal (${cfg.schedules.size})")
            cfg.schedules.forEach { s ->
                val account = cfg.accounts.find { it.id == s.accountId }?.label ?: s.accountId
                appendLine("  ${s.label}: ${s.timeText()}, ${s.daysText()}, akun $account, ${onOff(s.enabled)}")
            }
            cfg.flows.forEach { f ->
                appendLine("${f.name} (${f.steps.size} langkah)")
                // Steps are listed from 1 in the order the flow runs them.
                f.steps.forEachIndexed { i, step -> appendLine("  ${i + 1}. ${step.describe()}") }
            }
            appendLine("Riwayat (${cfg.runs.size})")
            // Runs are listed in stored order, which StoreTest shows is newest first.
            cfg.runs.forEach { r ->
                appendLine("  ${TimeSync.clockText(r.startedAt)} ${r.accountLabel}: ${r.status}, ${r.message} (${r.shots.size} tangkapan layar)")
            }
        }
    }

    private fun onOff(on: Boolean) = if (on) "aktif" else "nonaktif"
}
