/*
 * Tests Store's handling of config.json in the Robolectric application's files dir. It covers a
 * full save and load round trip, the defaults and limits applied when loading, and what happens to
 * a missing or malformed file. It also covers the cap and order of the run log, and updating the
 * shots of one run.
 */
package com.melnoria.oradohelper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val file = File(context.filesDir, "config.json")

    /**
     * Only id and startedAt vary, so expected lists can be rebuilt and compared by value; RunEntry
     * provides copy and value equality.
     */
    private fun run(id: String, startedAt: Long = 0) =
        RunEntry(id, "Akun A", startedAt, "ok", "terdaftar", listOf("mulai", "selesai"), listOf("a.png"))

    @Test
    fun savedConfigurationLoadsBackWhole() {
        // Every scalar is set away from its default, so a load that dropped any field would fail.
        val cfg = AppConfig(
            targetPackage = "id.co.lain", tapDelayMs = 250, registerToleranceSeconds = 45,
            syncLeadSeconds = 120, pinUnlockEnabled = true, lockPin = "1234", pinLastResult = "gagal",
        )
        cfg.accounts += Account("a1", "Akun A", "andi", "rahasia", enabled = false)
        // One step of each type, each with its own optional fields, so the whole list must survive
        // the round trip.
        val steps = listOf(
            Step("launch"),
            Step("tap", x = 0.5, y = 0.25, afterMs = 300),
            Step("swipe", x = 0.1, y = 0.9, x2 = 0.1, y2 = 0.2),
            Step("type", text = "halo"),
            Step("wait", ms = 1500),
            Step("key", key = "Enter"),
        )
        cfg.flows[0].steps += steps
        cfg.schedules += Schedule(
            "s1", "Malam", "a1", enabled = false, hour = 20, minute = 5, second = 30,
            days = mutableListOf(1, 3), lastSlotKey = "2026-12-16 20:05",
        )
        cfg.runs += run("r1", 1_700_000_000_000)
        Store.save(context, cfg)

        val back = Store.load(context)
        assertEquals("id.co.lain", back.targetPackage)
        assertEquals(250L, back.tapDelayMs)
        assertEquals(45, back.registerToleranceSeconds)
        assertEquals(120, back.syncLeadSeconds)
        assertTrue(back.pinUnlockEnabled)
        assertEquals("1234", back.lockPin)
        assertEquals("gagal", back.pinLastResult)
        val a = back.accounts.single()
        assertEquals(listOf("a1", "Akun A", "andi", "rahasia", false), listOf(a.id, a.label, a.username, a.password, a.enabled))
        assertEquals(steps, back.flows.single().steps)
        val s = back.schedules.single()
        // timeText zero-pads each part: hour 20, minute 5, second 30 gives 20:05:30.
        assertEquals(listOf("s1", "Malam", "a1", false, "20:05:30", listOf(1, 3), "2026-12-16 20:05"),
            listOf(s.id, s.label, s.accountId, s.enabled, s.timeText(), s.days, s.lastSlotKey))
        assertEquals(listOf(run("r1", 1_700_000_000_000)), back.runs)
    }

    @Test
    fun parseFillsDefaultsAndNormalises() {
        // Several values in this JSON are out of range on purpose: a PIN with a letter, a lead of
        // 5 s, second 75, empty days, and a schedule pointing at a non-register flow.
        file.writeText("""{"registerToleranceSeconds": 30, "syncLeadSeconds": 5, "lockPin": "12a4",
            "accounts": [{"id": "a1"}],
            "flows": [{"id": "lain", "steps": [{"type": "home"}]}, {"id": "flow_register", "name": "x", "steps": [{"type": "back"}]}],
            "schedules": [{"id": "s1", "second": 75, "days": [], "registerFlowId": "lain"}],
            "runs": [{"id": "r1"}]}""")
        val cfg = Store.load(context)
        assertEquals("id.co.orado", cfg.targetPackage)
        assertEquals(400L, cfg.tapDelayMs)
        assertEquals(60, cfg.registerToleranceSeconds) // no configVersion: stored tolerance ignored
        // A lead of 5 is raised to 10, and the v3 case lowers 99999 to 3600, so the lead always
        // loads within 10..3600.
        assertEquals(10, cfg.syncLeadSeconds)
        assertFalse(cfg.pinUnlockEnabled)
        // Non-digits are removed from the PIN: 12a4 becomes 124.
        assertEquals("124", cfg.lockPin)
        assertTrue(cfg.accounts.single().enabled)
        val flow = cfg.flows.single()
        // Only flow_register is kept, and its name is reset to the default, but its stored steps
        // stay; flow lain is dropped.
        assertEquals(listOf("flow_register", "Daftar turnamen", listOf(Step("back"))), listOf(flow.id, flow.name, flow.steps))
        val s = cfg.schedules.single()
        // Second 75 becomes 59; the hour and minute, which the JSON omits, take Schedule's
        // defaults, as the expected 19:55:59 encodes.
        assertEquals("19:55:59", s.timeText())
        // An empty days list loads as every day, 0 through 6.
        assertEquals(listOf(0, 1, 2, 3, 4, 5, 6), s.days)
        assertEquals("flow_register", s.registerFlowId)
        assertNull(s.lastSlotKey)
        val r = cfg.runs.single()
        assertEquals(listOf(0L, emptyList<String>(), emptyList<String>()), listOf(r.startedAt, r.lines, r.shots))

        // With configVersion 3 the stored tolerance is kept; because this JSON has no flows key,
        // the default register flow with no steps appears.
        file.writeText("""{"configVersion": 3, "registerToleranceSeconds": 30, "syncLeadSeconds": 99999}""")
        val v3 = Store.load(context)
        assertEquals(30, v3.registerToleranceSeconds)
        assertEquals(3600, v3.syncLeadSeconds)
        assertEquals(listOf(emptyList<Step>()), v3.flows.map { it.steps })
    }

    @Test
    fun missingFileIsCreatedAndMalformedFileIsKeptAside() {
        // Loading a file that does not exist returns defaults and writes a new file marked
        // configVersion 3.
        assertFalse(file.exists())
        assertEquals(60, Store.load(context).registerToleranceSeconds)
        assertTrue(file.readText().contains("\"configVersion\": 3"))

        // A non-object account entry makes the file unparseable as a whole: tapDelayMs 900 is
        // ignored, and load leaves the file unchanged.
        file.writeText("""{"accounts": [1], "tapDelayMs": 900}""")
        assertEquals(400L, Store.load(context).tapDelayMs)
        assertEquals("""{"accounts": [1], "tapDelayMs": 900}""", file.readText())
        // Only the next write moves the unreadable content aside to config.json.bad before saving.
        Store.addRun(context, run("r1"))
        assertEquals("""{"accounts": [1], "tapDelayMs": 900}""", File(context.filesDir, "config.json.bad").readText())
    }

    @Test
    fun addRunKeepsNewestFiftyFirst() {
        // Each id is run_ followed by 8 lowercase hex digits.
        val ids = (1..51).map { Store.newId("run") }
        assertTrue(ids.all { it.matches(Regex("run_[0-9a-f]{8}")) })
        ids.forEach { Store.addRun(context, run(it)) }
        val runs = Store.load(context).runs
        // After 51 adds only 50 remain: the oldest is dropped and the newest comes first.
        assertEquals(ids.drop(1).reversed(), runs.map { it.id })
    }

    @Test
    fun updateRunShotsChangesOnlyThatRun() {
        Store.addRun(context, run("r1", 1))
        Store.addRun(context, run("r2", 2))
        Store.updateRunShots(context, "r1", listOf("b.png", "c.png"))
        assertEquals(listOf(run("r2", 2), run("r1", 1).copy(shots = listOf("b.png", "c.png"))), Store.load(context).runs)

        // Setting the modified time to 0 shows whether an update for an unknown id writes the
        // file; it must not.
        file.setLastModified(0)
        Store.updateRunShots(context, "tidak-ada", listOf("d.png"))
        assertEquals(0L, file.lastModified())
    }
}
