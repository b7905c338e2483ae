/*
 * Persists the whole app configuration as one pretty-printed JSON file in the app's private files
 * directory and rebuilds it on load. Every public operation goes through load and save: addRun and
 * updateRunShots read the current file, change the AppConfig in memory and write the entire
 * document back, so there is no partial update. toJson and parse mirror each other field by field.
 * Optional step and schedule fields are left out when null and come back as null when absent.
 * parse is lenient, filling defaults for missing keys and normalising some values, while a
 * malformed file is copied to config.json.bad and makes load fall back to a default AppConfig.
 */
package com.melnoria.oradohelper

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

object Store {
    private const val FILE_NAME = "config.json"

    private fun file(context: Context): File = File(context.filesDir, FILE_NAME)

    /**
     * A missing file is created with defaults, so later loads read it. A malformed file is copied
     * to config.json.bad and yields defaults, so the next save replaces it without losing its data.
     */
    fun load(context: Context): AppConfig {
        val f = file(context)
        if (!f.exists()) {
            val def = AppConfig()
            save(context, def)
            return def
        }
        // Besides bad JSON syntax, a non-object or non-numeric entry inside an array makes
        // getJSONObject, getInt or getString throw inside parse, which also lands in the catch
        // below.
        return try {
            parse(JSONObject(f.readText()))
        } catch (e: Throwable) {
            f.copyTo(File(f.path + ".bad"), overwrite = true)
            AppConfig()
        }
    }

    fun save(context: Context, config: AppConfig) {
        // Overwrites the file in full. toString(2) indents by two spaces, so the stored file stays
        // human-readable.
        file(context).writeText(toJson(config).toString(2))
    }

    /**
     * Works on a fresh copy read from disk, so an AppConfig held elsewhere does not see the new
     * entry until it reloads.
     */
    fun addRun(context: Context, entry: RunEntry) {
        val cfg = load(context)
        // The newest run goes first, and trimming from the tail keeps at most 50. For example,
        // with 50 stored, adding one pushes the oldest to index 50, where it is removed.
        cfg.runs.add(0, entry)
        while (cfg.runs.size > 50) cfg.runs.removeAt(cfg.runs.size - 1)
        save(context, cfg)
    }

    fun updateRunShots(context: Context, runId: String, shots: List<String>) {
        val cfg = load(context)
        val idx = cfg.runs.indexOfFirst { it.id == runId }
        // An unknown run id returns early, and nothing is written.
        if (idx < 0) return
        val old = cfg.runs[idx]
        // Replaces the entry with a copy that changes only shots and keeps every other field.
        cfg.runs[idx] = old.copy(shots = shots)
        save(context, cfg)
    }

    /**
     * Takes the first 8 characters of a random UUID string, which are the hex digits before its
     * first dash. For example, prefix "run" gives something like run_1a2b3c4d.
     */
    fun newId(prefix: String): String = "${prefix}_${UUID.randomUUID().toString().take(8)}"

    private fun toJson(c: AppConfig): JSONObject = JSONObject().apply {
        put("targetPackage", c.targetPackage)
        put("tapDelayMs", c.tapDelayMs)
        // This is always written as 3, so any file saved here has its registerToleranceSeconds
        // honoured by parse on the next load.
        put("configVersion", 3)
        put("registerToleranceSeconds", c.registerToleranceSeconds)
        put("syncLeadSeconds", c.syncLeadSeconds)
        put("pinUnlockEnabled", c.pinUnlockEnabled)
        put("lockPin", c.lockPin)
        put("pinLastResult", c.pinLastResult)
        put("accounts", JSONArray().apply {
            c.accounts.forEach { put(accountJson(it)) }
        })
        put("flows", JSONArray().apply {
            c.flows.forEach { put(flowJson(it)) }
        })
        put("schedules", JSONArray().apply {
            c.schedules.forEach { put(scheduleJson(it)) }
        })
        put("runs", JSONArray().apply {
            c.runs.forEach { put(runJson(it)) }
        })
    }

    private fun accountJson(a: Account): JSONObject = JSONObject().apply {
        put("id", a.id)
        put("label", a.label)
        put("username", a.username)
        put("password", a.password)
        put("enabled", a.enabled)
    }

    private fun flowJson(f: Flow): JSONObject = JSONObject().apply {
        put("id", f.id)
        put("name", f.name)
        put("steps", JSONArray().apply {
            f.steps.forEach { put(stepJson(it)) }
        })
    }

    private fun stepJson(s: Step): JSONObject = JSONObject().apply {
        put("type", s.type)
        // Null step fields are omitted rather than written as null. parse checks each key with
        // has(), so absent keys come back as null.
        s.x?.let { put("x", it) }
        s.y?.let { put("y", it) }
        s.x2?.let { put("x2", it) }
        s.y2?.let { put("y2", it) }
        s.text?.let { put("text", it) }
        s.ms?.let { put("ms", it) }
        s.key?.let { put("key", it) }
        s.afterMs?.let { put("afterMs", it) }
    }

    private fun scheduleJson(s: Schedule): JSONObject = JSONObject().apply {
        put("id", s.id)
        put("label", s.label)
        put("accountId", s.accountId)
        put("enabled", s.enabled)
        put("hour", s.hour)
        put("minute", s.minute)
        put("second", s.second)
        put("days", JSONArray(s.days))
        put("registerFlowId", s.registerFlowId)
        // This is omitted when null, and parse restores it as null when the key is absent.
        s.lastSlotKey?.let { put("lastSlotKey", it) }
    }

    private fun runJson(r: RunEntry): JSONObject = JSONObject().apply {
        put("id", r.id)
        put("accountLabel", r.accountLabel)
        put("startedAt", r.startedAt)
        put("status", r.status)
        put("message", r.message)
        put("lines", JSONArray(r.lines))
        put("shots", JSONArray(r.shots))
    }

    private fun parse(o: JSONObject): AppConfig {
        val cfg = AppConfig()
        cfg.targetPackage = o.optString("targetPackage", "id.co.orado")
        cfg.tapDelayMs = o.optLong("tapDelayMs", 400)
        // Toleransi tersimpan hanya dipakai sejak schema v3; konfig lama
        // memakai default 60 dtk.
        val cfgVersion = o.optInt("configVersion", 0)
        // Example: a file without configVersion reads as 0, so a stored tolerance of 30 is ignored
        // and 60 is used.
        cfg.registerToleranceSeconds = if (cfgVersion >= 3)
            o.optInt("registerToleranceSeconds", 60)
        else
            60
        // Lead sinkron jam: default 5m, clamp 10s..60m.
        cfg.syncLeadSeconds = o.optInt("syncLeadSeconds", 300)
            .coerceIn(10, 3600)
        // PIN unlock default OFF; PIN hanya menyimpan digit.
        cfg.pinUnlockEnabled = o.optBoolean("pinUnlockEnabled", false)
        // Non-digit characters are dropped, for example "12a4" becomes "124".
        cfg.lockPin = o.optString("lockPin", "").filter { it.isDigit() }
        cfg.pinLastResult = o.optString("pinLastResult", "")

        // Missing arrays are treated as empty, and an account without enabled counts as enabled.
        val accs = o.optJSONArray("accounts") ?: JSONArray()
        for (i in 0 until accs.length()) {
            val a = accs.getJSONObject(i)
            cfg.accounts.add(
                Account(
                    a.optString("id"),
                    a.optString("label"),
                    a.optString("username"),
                    a.optString("password"),
                    a.optBoolean("enabled", true)
                )
            )
        }

        // Hanya langkah dari flow_register yang dibaca; flow lain diabaikan.
        val flows = o.optJSONArray("flows") ?: JSONArray()
        val regSteps = mutableListOf<Step>()
        for (i in 0 until flows.length()) {
            val f = flows.getJSONObject(i)
            // Only entries with this id are read. If several match, their steps are concatenated
            // into one list.
            if (f.optString("id") != "flow_register") continue
            val steps = f.optJSONArray("steps") ?: JSONArray()
            for (j in 0 until steps.length()) {
                val s = steps.getJSONObject(j)
                regSteps.add(
                    Step(
                        type = s.optString("type"),
                        x = if (s.has("x")) s.optDouble("x") else null,
                        y = if (s.has("y")) s.optDouble("y") else null,
                        x2 = if (s.has("x2")) s.optDouble("x2") else null,
                        y2 = if (s.has("y2")) s.optDouble("y2") else null,
                        text = if (s.has("text")) s.optString("text") else null,
                        ms = if (s.has("ms")) s.optLong("ms") else null,
                        key = if (s.has("key")) s.optString("key") else null,
                        afterMs = if (s.has("afterMs")) s.optLong("afterMs") else null
                    )
                )
            }
        }
        // After this step, flows always holds exactly one flow_register entry, with empty steps
        // when the file had none, whatever AppConfig() started with.
        cfg.flows.clear()
        cfg.flows.add(Flow(id = "flow_register", name = "Daftar turnamen", steps = regSteps))

        val schedules = o.optJSONArray("schedules") ?: JSONArray()
        for (i in 0 until schedules.length()) {
            val s = schedules.getJSONObject(i)
            val days = mutableListOf<Int>()
            val dArr = s.optJSONArray("days")
            if (dArr != null) for (d in 0 until dArr.length()) days.add(dArr.getInt(d))
            // Seconds are clamped to 0..59, so 75 becomes 59. An empty or missing days array means
            // all seven values 0..6. registerFlowId is forced to flow_register regardless of the
            // stored value.
            cfg.schedules.add(
                Schedule(
                    id = s.optString("id"),
                    label = s.optString("label"),
                    accountId = s.optString("accountId"),
                    enabled = s.optBoolean("enabled", true),
                    hour = s.optInt("hour", 19),
                    minute = s.optInt("minute", 55),
                    second = s.optInt("second", 0).coerceIn(0, 59),
                    days = days.ifEmpty { mutableListOf(0, 1, 2, 3, 4, 5, 6) },
                    registerFlowId = "flow_register",
                    lastSlotKey = if (s.has("lastSlotKey")) s.optString("lastSlotKey") else null
                )
            )
        }

        val runs = o.optJSONArray("runs") ?: JSONArray()
        for (i in 0 until runs.length()) {
            val r = runs.getJSONObject(i)
            val lines = mutableListOf<String>()
            val lArr = r.optJSONArray("lines")
            if (lArr != null) for (l in 0 until lArr.length()) lines.add(lArr.getString(l))
            val shots = mutableListOf<String>()
            val shArr = r.optJSONArray("shots")
            if (shArr != null) for (sIdx in 0 until shArr.length()) shots.add(shArr.getString(sIdx))
            // A missing startedAt becomes 0, and missing lines or shots arrays become empty lists.
            cfg.runs.add(
                RunEntry(
                    id = r.optString("id"),
                    accountLabel = r.optString("accountLabel"),
                    startedAt = r.optLong("startedAt"),
                    status = r.optString("status"),
                    message = r.optString("message"),
                    lines = lines,
                    shots = shots
                )
            )
        }
        return cfg
    }
}
