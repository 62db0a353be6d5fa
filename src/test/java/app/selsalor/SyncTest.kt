/*
 * Checks Sync against the Backend from WithBackend, with the files it serves written into dir. A
 * sync started through BoxService posts the unsent events, corrects the clock offset and learns
 * the available version. It also installs the schedule and queues the messages with their audio
 * downloaded. A failing sync keeps the unsent events, the installed schedule and the time of the
 * last success.
 */
package app.selsalor

import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest : WithBackend() {
    @Before fun pair() {
        // Every test starts paired with a token from the pair endpoint.
        prefs.token = Api(prefs.serverUrl!!, null).post("/box/pair", JSONObject().put("code", "K7Q2")).getString("token")
    }

    /**
     * One daily signal two hours ahead, in UTC, under the given version.
     */
    private fun schedule(version: Int) = """{"version": $version, "time_zone": "UTC", "signals": [{"id": "a",
        "time": "${DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC).format(Instant.now().plusSeconds(7200))}",
        "days": [1, 2, 3, 4, 5, 6, 7]}]}"""

    @Test fun syncSendsEventsAndTakesTheState() {
        val db = Db.get(app)
        // Both events must reach the server, which writes what it receives to events.jsonl.
        val sent = listOf(db.addEvent("power_off").id, db.addEvent("played").id)
        val expires = Instant.now().plus(Duration.ofDays(1))
        File(dir, "schedule.json").writeText(schedule(7))
        File(dir, "apk_version").writeText("0.2.42\n")
        File(dir, "audio").mkdir()
        File(dir, "audio/v1.wav").writeText("RIFF recado")
        File(dir, "messages.json").writeText("""[{"id": "v1", "kind": "voice", "label": "Recado",
            "audio": "/box/audio/v1.wav", "expires_at": "$expires"},
            {"id": "s1", "kind": "signal", "sound": "aviso_2", "expires_at": "$expires"}]""")
        // A one-hour offset that the sync must bring back under a minute.
        prefs.clockOffsetMs = 3_600_000

        Robolectric.buildService(BoxService::class.java, Intent(app, BoxService::class.java).setAction(BoxService.SYNC))
            .create().startCommand(0, 1)
        // The main looper stays still until the sync is over, so nothing the Engine records yet is counted.
        until { prefs.lastSyncOk ?: prefs.lastSyncError?.let { fail(it) } }
        assertNull(prefs.lastSyncError)
        val posted = File(dir, "events.jsonl").readText()
        sent.forEach { assertTrue(posted.contains(it)) }
        assertEquals(0L, db.unsentCount())
        assertTrue(Math.abs(prefs.clockOffsetMs) < 60_000)
        assertEquals("0.2.42", prefs.apkAvailable)

        // Runs the main-looper work the sync left, after which the schedule and messages are
        // checked.
        idle()
        assertEquals(7, prefs.schedule()!!.version)
        val events = db.recent(50)
        assertTrue(events.any { it.type == "schedule_installed" && it.reason == "versão 7" })
        assertEquals(setOf("v1", "s1"), events.filter { it.type == "message_received" }.map { it.messageId }.toSet())
        val queued = db.messagesWith("queued").associateBy { it.id }
        // The voice message's audio is stored in a local file, while the signal message keeps its
        // sound name.
        assertEquals("RIFF recado", File(queued.getValue("v1").file!!).readText())
        assertEquals("aviso_2", queued.getValue("s1").sound)
    }

    @Test fun aFailedSyncKeepsWhatTheBoxHad() {
        // Built directly with a main-looper Handler; run() is called on the test thread, so
        // lastSyncError can be read right after it.
        val sync = Sync(app, prefs, Engine(app) {}, Handler(Looper.getMainLooper()))
        File(dir, "schedule.json").writeText(schedule(7))
        sync.run()
        idle()
        val ok = prefs.lastSyncOk!!
        val token = prefs.token

        // A wrong token gets a 401; the new power_on event stays unsent for a later sync.
        prefs.token = "outro"
        val event = Db.get(app).addEvent("power_on")
        sync.run()
        assertTrue(prefs.lastSyncError!!, prefs.lastSyncError!!.startsWith("HTTP 401"))
        assertTrue(Db.get(app).unsent(500).any { it.id == event.id })

        prefs.token = token
        // A schedule with no signals is refused: the error is stored, version 7 stays installed
        // and lastSyncOk keeps the first success time.
        File(dir, "schedule.json").writeText("""{"version": 8, "signals": []}""")
        sync.run()
        idle()
        assertEquals("schedule has no signals", prefs.lastSyncError)
        assertEquals(7, prefs.schedule()!!.version)
        assertEquals(ok, prefs.lastSyncOk)
    }
}
