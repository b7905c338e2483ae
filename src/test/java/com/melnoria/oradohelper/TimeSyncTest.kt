/*
 * Tests TimeSync.calibrate against TimeServerStub on loopback. When NTP answers, its offset is
 * used; once both servers are closed, calibration fails, lists every source's error and falls back
 * to the device clock. With NTP off, the HTTPS Date header is used instead.
 */
package com.melnoria.oradohelper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.TimeServerStub
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class TimeSyncTest {
    /**
     * Network round trips and separate clock reads make exact equality impossible, so offsets and
     * times are checked within a tolerance.
     */
    private fun assertNear(expected: Long, actual: Long, within: Long) =
        assertTrue("$actual is not within $within of $expected", abs(actual - expected) <= within)

    @Test
    fun ntpFirstThenFailureFallsBackToDeviceClock() {
        val ok = TimeServerStub(skewMs = 7_000).use { TimeSync.calibrate("uji") }
        assertTrue(ok.ok)
        assertEquals("NTP time.google.com", ok.source)
        assertNear(7_000, ok.offsetMs, 100)
        assertEquals(ok.offsetMs, TimeSync.offsetMs())
        assertNear(System.currentTimeMillis() + 7_000, TimeSync.now(), 300)

        // The use block has closed both sockets, so every NTP and HTTPS source fails here.
        val failed = TimeSync.calibrate("uji")
        assertFalse(failed.ok)
        listOf("NTP time.google.com", "NTP pool.ntp.org", "NTP time.cloudflare.com", "HTTPS www.google.com", "HTTPS cloudflare.com")
            .forEach { assertTrue(failed.detail, failed.detail.contains("$it: ")) }
        // The failed result still reports the last good offset, but offsetMs() drops to 0, so
        // now() equals the device clock.
        assertEquals(ok.offsetMs, failed.offsetMs)
        assertEquals(0L, TimeSync.offsetMs())
        assertNear(System.currentTimeMillis(), TimeSync.now(), 100)

        val context = RuntimeEnvironment.getApplication()
        TimeSync.saveSummary(context, failed)
        assertEquals("${TimeSync.clockText(failed.measuredAt)} ${failed.summary()}", TimeSync.savedSummary(context))
    }

    @Test
    fun httpsDateWhenNtpIsSilent() {
        val state = TimeServerStub(skewMs = -9_000, ntp = false).use { TimeSync.calibrate("uji") }
        assertTrue(state.detail, state.ok)
        assertEquals("HTTPS Date www.google.com", state.source)
        // The Date header has only whole-second resolution, so the tolerance is just over one
        // second.
        assertNear(-9_000, state.offsetMs, 1_100)
    }
}
