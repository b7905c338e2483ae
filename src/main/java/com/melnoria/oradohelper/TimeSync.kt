/*
 * Keeps a corrected clock by measuring how far the device wall clock is from a time server, trying
 * NTP over UDP first and then the Date header of HTTPS responses. calibrate stores the winning
 * offset in the shared state and, only on success, records a wall-clock and elapsedRealtime anchor
 * taken at the middle of the measurement. now then advances from that anchor using elapsedRealtime
 * and adds the offset, so it keeps working until the next calibrate. Formatting helpers always
 * render in the Asia/Jakarta zone, and the last summary can be kept in SharedPreferences.
 */
package com.melnoria.oradohelper

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Sinkronisasi jam terhadap server waktu (NTP UDP, lalu header Date HTTPS).
 *
 * Urutan acuan: NTP di port 123 -> header Date dari server HTTPS.
 *
 * Hasil koreksi disimpan sebagai titik jangkar (waktu dinding, waktu elapsedRealtime
 * SystemClock) pada momen sinkronisasi. Setelah itu jam berjalan mandiri
 * dari elapsedRealtime (tidak pernah mundur seperti jam dinding) dan ditambah
 * selisih dengan server, tanpa perlu menembak jaringan lagi.
 */
object TimeSync {

    /**
     * One calibration result; when ok is false, offsetMs holds the previous offset (or 0) and
     * detail lists the failures.
     */
    data class State(
        val ok: Boolean,
        val offsetMs: Long,
        val source: String,
        val detail: String,
        val measuredAt: Long,
        val precisionMs: Long,
    ) {
        fun summary(): String = if (ok) {
            "jam perangkat ${offsetText()} terhadap $source (ketelitian sekitar $precisionMs ms)"
        } else {
            "jam perangkat tidak bisa dikoreksi ($detail)"
        }

        /**
         * Gives the sign and the absolute seconds to one decimal, e.g. offsetMs -2500 gives "-2.5
         * dtk".
         */
        fun offsetText(): String {
            val sign = if (offsetMs >= 0) "+" else "-"
            val seconds = String.format(Locale.US, "%.1f", kotlin.math.abs(offsetMs) / 1000.0)
            return "$sign$seconds dtk"
        }
    }

    /**
     * Written only by calibrate; volatile so readers on other threads see the newest result.
     */
    @Volatile
    var state: State? = null
        private set

    /**
     * Device wall time and elapsedRealtime at the same moment of the last successful calibration;
     * now() builds on both together.
     */
    private var anchorWall: Long = 0L
    private var anchorElapsed: Long = 0L

    const val ZONE_ID = "Asia/Jakarta"
    private const val NTP_PORT = 123
    // Selisih antara epoch NTP (1 Jan 1900) dan epoch Unix (1 Jan 1970) dalam detik.
    private const val NTP_EPOCH_DELTA = 2208988800L
    private const val PREF = "orado"
    private const val KEY_SUMMARY = "time_summary"

    /**
     * Tried in this order; the first host that answers ends the NTP search.
     */
    private val NTP_HOSTS = listOf("time.google.com", "pool.ntp.org", "time.cloudflare.com")

    private val HTTP_URLS = listOf(
        "https://www.google.com/generate_204", // 204, hanya butuh header Date
        "https://cloudflare.com/cdn-cgi/trace",
    )

    /**
     * Waktu terkoreksi. Jalan mandiri dari elapsedRealtime
     * (tidak terpengaruh ubah jam dinding) lalu ditambah offset hasil
     * sinkronisasi terakhir. Tanpa koreksi berarti memakai jam dinding apa adanya.
     */
    fun now(): Long {
        // With no calibration yet, or a failed last one, the raw device clock is returned.
        val current = state ?: return System.currentTimeMillis()
        if (!current.ok) return System.currentTimeMillis()
        val dt = SystemClock.elapsedRealtime() - anchorElapsed
        // Jangkar dianggap usang bila selang elapsed negatif atau lebih dari
        // sehari; saat itu jam dinding yang dipakai.
        if (dt < 0 || dt > 24 * 60 * 60 * 1000L) return System.currentTimeMillis()
        // Example: anchorWall 1_000_000, dt 5_000 and offset 300 give 1_005_300.
        return anchorWall + dt + current.offsetMs
    }

    /** Jam dinding perangkat mentah, tanpa koreksi. */
    fun deviceNow(): Long = System.currentTimeMillis()

    /**
     * Gives 0 when there is no successful measurement, so callers need no null check.
     */
    fun offsetMs(): Long = state?.takeIf { it.ok }?.offsetMs ?: 0L

    fun getZone(): TimeZone = TimeZone.getTimeZone(ZONE_ID)

    /** Formatter berzona WIB (Asia/Jakarta), bukan zona perangkat. */
    fun format(pattern: String, locale: Locale = Locale.US): SimpleDateFormat {
        // Each call builds a new formatter instead of sharing one SimpleDateFormat instance.
        return SimpleDateFormat(pattern, locale).apply { timeZone = getZone() }
    }

    fun clockText(at: Long, pattern: String = "dd MMM HH:mm:ss"): String {
        // The Indonesian locale gives Indonesian month names, e.g. "05 Mei 14:03:22".
        return format(pattern, Locale("id", "ID")).format(Date(at))
    }

    fun saveSummary(context: Context, result: State) {
        // Any failure is swallowed, so saving never interrupts calibration; apply() writes in the
        // background.
        runCatching {
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString(KEY_SUMMARY, "${clockText(result.measuredAt)} ${result.summary()}")
                .apply()
        }
    }

    /**
     * Returns an empty string when nothing was saved or when reading fails.
     */
    fun savedSummary(context: Context): String {
        return runCatching {
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(KEY_SUMMARY, "")
                .orEmpty()
        }.getOrDefault("")
    }

    /**
     * Coba setiap server NTP secara berurutan; bila semuanya gagal, coba header
     * Date HTTPS. Sumber pertama yang berhasil dipakai sebagai acuan.
     */
    @Synchronized
    fun calibrate(reason: String): State {
        // Wall and elapsed readings taken at the start are later averaged with the end readings to
        // find the anchor.
        val started = System.currentTimeMillis()
        val startElapsed = SystemClock.elapsedRealtime()
        var best: Long? = null
        var bestSource = "-"
        var bestPrecision = 0L
        val failures = mutableListOf<String>()

        for (host in NTP_HOSTS) {
            // A thrown exception becomes a null value here; its reason is kept for the failure
            // detail.
            val result = runCatching { ntpOffset(host) }
            val value = result.getOrNull()
            if (value != null) {
                best = value
                bestSource = "NTP $host"
                // Fixed precision labels: 60 ms for NTP, 1000 ms for HTTPS, which only has whole
                // seconds.
                bestPrecision = 60L
                break
            } else {
                failures += "NTP $host: ${reasonOf(result.exceptionOrNull())}"
            }
        }

        if (best == null) {
            for (url in HTTP_URLS) {
                // Used only as a label; if the URL cannot be parsed, the whole URL is shown
                // instead.
                val host = runCatching { java.net.URL(url).host }.getOrNull() ?: url
                val result = runCatching { httpOffset(url) }
                val value = result.getOrNull()
                if (value != null) {
                    best = value
                    bestSource = "HTTPS Date $host"
                    bestPrecision = 1000L
                    break
                } else {
                    failures += "HTTPS $host: ${reasonOf(result.exceptionOrNull())}"
                }
            }
        }

        // Midpoints of the whole calibration span, matching how both offset methods compare the
        // server time with the middle of their exchange.
        val finishedWall = (started + System.currentTimeMillis()) / 2
        val finishedElapsed = (startElapsed +
            SystemClock.elapsedRealtime()) / 2
        // On failure the earlier offset is carried over for display, but ok=false makes now()
        // ignore it.
        val measured = if (best == null) {
            val previous = state
            State(
                ok = false,
                offsetMs = previous?.offsetMs ?: 0L,
                source = "-",
                detail = if (failures.isEmpty()) {
                    "tidak ada acuan"
                } else {
                    failures.joinToString("; ")
                },
                measuredAt = finishedWall,
                precisionMs = 0L,
            )
        } else {
            State(
                ok = true,
                offsetMs = best,
                source = bestSource,
                detail = "",
                measuredAt = finishedWall,
                precisionMs = bestPrecision,
            )
        }
        // Anchors move only on success, so a failed run leaves the previous anchor pair untouched.
        if (measured.ok) {
            anchorWall = finishedWall
            anchorElapsed = finishedElapsed
        }
        state = measured
        Log.i(TAG, "sinkronisasi jam ($reason): ${measured.summary()}")
        return measured
    }

    /**
     * Produces a short single-line reason: the message, or the exception class name when the
     * message is blank, cut to 90 characters.
     */
    private fun reasonOf(error: Throwable?): String {
        if (error == null) return "tidak diketahui"
        val message = error.message?.takeIf { it.isNotBlank() }
            ?: error::class.java.simpleName
        return message.replace('\n', ' ').take(90)
    }

    /**
     * NTP, RFC 5905 (SNTP). 48 byte: byte pertama = 0x23 (LI 0, versi 4, mode
     * client 3). Offset = ((t1 - t0) + (t2 - t3)) / 2 dalam milidetik.
     */
    private fun ntpOffset(host: String): Long {
        val message = ByteArray(48)
        message[0] = 0x23.toByte()
        // The socket is closed in finally, even when send, receive or a check throws.
        val socket = DatagramSocket()
        try {
            // receive() throws once no reply arrives within 1.5 s, which sends calibrate on to the
            // next host.
            socket.soTimeout = NTP_TIMEOUT_MS
            val address = InetAddress.getByName(host)
            val t0 = System.currentTimeMillis()
            socket.send(DatagramPacket(message, message.size, address, NTP_PORT))
            val response = ByteArray(48)
            socket.receive(DatagramPacket(response, response.size))
            val t3 = System.currentTimeMillis()

            // The low three bits of the first byte hold the mode field.
            val mode = response[0].toInt() and 0x07
            if (mode != 4 && mode != 3) throw IllegalStateException("balasan NTP bukan mode server ($mode)")

            val t1 = readTimestamp(response, 32) // waktu terima di server
            val t2 = readTimestamp(response, 40) // waktu kirim dari server
            // A zero field in the reply becomes a negative value after the epoch shift, so it is
            // rejected here.
            if (t1 <= 0 || t2 <= 0) throw IllegalStateException("stempel waktu kosong")

            // Example: t0 1000, t1 1150, t2 1160, t3 1100 give (150 + 60) / 2 = 105 ms, meaning
            // the device is 105 ms behind.
            return ((t1 - t0) + (t2 - t3)) / 2
        } finally {
            runCatching { socket.close() }
        }
    }

    /**
     * Reads an 8-byte big-endian NTP timestamp (32-bit seconds, 32-bit fraction) and returns Unix
     * milliseconds.
     */
    private fun readTimestamp(buffer: ByteArray, offset: Int): Long {
        var seconds = 0L
        for (i in 0..3) seconds = (seconds shl 8) or (buffer[offset + i].toLong() and 0xff)
        var fraction = 0L
        for (i in 4..7) fraction = (fraction shl 8) or (buffer[offset + i].toLong() and 0xff)
        // Example: seconds equal to NTP_EPOCH_DELTA + 10 with fraction 0x80000000 give 10_000 +
        // 500 = 10_500 ms.
        return (seconds - NTP_EPOCH_DELTA) * 1000L + (fraction * 1000L) / 0x100000000L
    }

    private fun httpOffset(url: String): Long {
        val t0 = System.currentTimeMillis()
        val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        connection.connectTimeout = HTTP_TIMEOUT_MS
        connection.readTimeout = HTTP_TIMEOUT_MS
        connection.requestMethod = "GET"
        // Caching is turned off so that a stored response cannot supply an old Date header.
        connection.useCaches = false
        connection.setRequestProperty("Cache-Control", "no-cache")
        return try {
            connection.connect()
            // The status code is never checked; any response that carries a Date header is used.
            val header = connection.getHeaderField("Date")
                ?: throw IllegalStateException("header Date tidak ada")
            val t3 = System.currentTimeMillis()
            // Parses the RFC 1123 form used by HTTP Date headers, read as GMT.
            val serverMs = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("GMT") }
                .parse(header)?.time
                ?: throw IllegalStateException("header Date tidak bisa dibaca")
            // Header Date punya ketelitian 1 detik; server dianggap mencatat
            // waktu di pertengahan detik itu, lalu dibandingkan dengan titik
            // tengah waktu kirim dan terima lokal.
            val serverNow = serverMs + 500L
            // Example: a header of 10_000 becomes 10_500; with t0 10_100 and t3 10_300 the local
            // midpoint is 10_200, giving an offset of 300 ms.
            serverNow - (t0 + t3) / 2
        } finally {
            runCatching { connection.disconnect() }
        }
    }

    /**
     * Timeouts in milliseconds; with three NTP hosts and two URLs (connect and read each 3 s), a
     * failing calibrate can block for several seconds.
     */
    private const val NTP_TIMEOUT_MS = 1_500
    private const val HTTP_TIMEOUT_MS = 3_000
    const val WARN_OFFSET_MS = 5_000L
    private const val TAG = "OradoAuto"
}
