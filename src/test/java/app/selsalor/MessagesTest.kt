/*
 * Checks how Engine plays queued BoxMessage entries. A voice message runs through its stages and
 * its file is deleted. A message that expired or arrives while the schedule is off fails with a
 * reason. A scheduled signal that falls due during a message waits for it. The tests set a
 * schedule through Prefs.scheduleJson, drive the engine with tick and read the recorded events
 * through eventRows. Media is faked by ShadowMediaPlayer, and playback completes only when the
 * looper of the player's own thread, reached by reflection, is moved on.
 */
package app.selsalor

import android.os.HandlerThread
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private val app = freshApp()
    /**
     * One hour ahead: an expiry no test reaches.
     */
    private val later = Instant.now().plusSeconds(3600)

    @Before fun reset() {
        // Every media source reports a 100 ms duration with no preparation delay, so the 200 ms
        // step in complete finishes any clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
    }

    /**
     * Writes a UTC schedule with one daily signal at the given time of day, by default two hours
     * ago. A non-empty extra is spliced in before signals and must end with a comma.
     */
    private fun schedule(extra: String, time: Instant = Instant.now().minusSeconds(7200)) {
        val hms = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC).format(time)
        Prefs(app).scheduleJson = """{"time_zone": "UTC", $extra
            "signals": [{"time": "$hms", "days": [1,2,3,4,5,6,7], "sound": "aviso_2"}]}"""
    }

    /**
     * Each row becomes "type" or "type: reason", the form the assertions compare.
     */
    private fun events(): List<String> = eventRows(app).map { (type, reason) -> type + (reason?.let { ": $it" } ?: "") }

    /** Runs [step] until [type] is recorded. */
    private fun await(type: String, step: () -> Unit) {
        // Gives up after 100 rounds of about 20 ms and fails listing the events seen so far.
        repeat(100) {
            if (events().any { it.startsWith(type) }) return
            step()
            Thread.sleep(20)
        }
        fail("no $type in ${events()}")
    }

    /** Moves the clock of the player's audio thread on, so the fake media completes. */
    private fun complete(engine: Engine): () -> Unit {
        // Reflection reaches Engine's player field and then that SignalPlayer's HandlerThread;
        // both field names must match exactly or this throws.
        val player = Engine::class.java.getDeclaredField("player").apply { isAccessible = true }.get(engine)
        val thread = SignalPlayer::class.java.getDeclaredField("thread").apply { isAccessible = true }
            .get(player) as HandlerThread
        // The returned step moves that thread's looper 200 ms on, past the 100 ms fake media.
        return { shadowOf(thread.looper).idleFor(Duration.ofMillis(200)) }
    }

    @Test fun voiceMessagePlaysChimeThenFileAndDeletesIt() {
        val file = File.createTempFile("recado", ".mp3")
        val engine = Engine(app) {}
        engine.enqueue(BoxMessage("m1", "voice", null, "Reunião", file.path, later))
        engine.tick()
        await("message_played", complete(engine))
        // message_voice comes between started and played, after the chime step.
        assertEquals(listOf("message_received", "message_started", "message_voice", "message_played"), events())
        assertFalse(file.exists())
    }

    @Test fun expiredOrOffBoxFailsMessages() {
        val file = File.createTempFile("recado", ".mp3")
        schedule(""""off": true,""")
        val engine = Engine(app) {}
        // Expired one second ago while the box is also off: the reason given is lateness, so
        // expiry is judged before the off state.
        engine.enqueue(BoxMessage("old", "signal", "aviso_2", null, null, Instant.now().minusSeconds(1)))
        engine.tick()
        // A voice message is not retried after this failure, unlike a signal due during playback.
        engine.enqueue(BoxMessage("new", "voice", null, null, file.path, later))
        engine.tick()
        assertEquals(listOf("message_received", "message_failed: chegou tarde demais para tocar",
            "message_received", "message_failed: a Selsalor Box está desligada"), events())
        // A failed voice message is not retried: its file goes too.
        assertFalse(file.exists())
    }

    @Test fun signalDueDuringMessagePlaysAfterIt() {
        // Due 3 s from now on a whole second, so it matches the HH:mm:ss time in the schedule.
        val due = Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(3)
        schedule("", due)
        val engine = Engine(app) {}
        engine.enqueue(BoxMessage("s1", "signal", "allegro_18s", "Intervalo", null, later))
        engine.tick()
        // No stepping here, so the message is started but cannot finish while the signal falls
        // due.
        await("message_started") {}
        // The signal falls due while the message holds the box: it is not played yet.
        while (!Instant.now().isAfter(due)) Thread.sleep(50)
        engine.tick()
        // Neither played nor missed: the due signal is held, not dropped.
        assertFalse(events().any { it.startsWith("played") || it.startsWith("missed") })
        val complete = complete(engine)
        // Each round completes the current playback and ticks, until the held signal plays with a
        // reason saying it waited for the message.
        await("played") { complete(); engine.tick() }
        assertEquals(listOf("message_received", "message_started", "message_played",
            "played: esperou o recado terminar"), events())
    }
}
