/*
 * Drives the panel screen. A fresh install goes to setup, and the panel shows the next and later
 * signals with a countdown and the last signal's result. A now-playing view replaces the
 * countdown, the screen dims after a minute, and a waking is logged at most once per five minutes.
 * The tests also cover the off state and map each ⚙ menu item to the service action or activity it
 * starts. open writes a two-signal schedule in a fixed zone, marks setup done and builds the
 * activity. The tests then move the main looper's clock with idleFor so the panel's timed redraws
 * pick up new events and states.
 */
package app.selsalor

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class PanelActivityTest {
    private val app = freshApp()
    private val prefs = Prefs(app)
    /**
     * idle and idleFor run the main looper's queued work; idleFor also moves its clock.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * A fixed zone, so the schedule's HH:mm:ss times and the expected HH:mm texts agree.
     */
    private val zone = ZoneId.of("America/Sao_Paulo")
    /**
     * One instant for the whole test; every signal time and expected text is an offset from it.
     */
    private val now = Instant.now()
    private val hhmm = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)

    @Before fun reset() {
        // The last screen_woken time is process-wide and outlives Robolectric's per-test app.
        PanelActivity::class.java.getDeclaredField("lastWokenEvent").apply { isAccessible = true }.set(null, 0L)
    }

    /** Signals "Entrada" at now + 12 min 30 s and "Recreio" at now + 2 h, every day. */
    private fun open(extra: String = ""): PanelActivity {
        val t = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(zone)
        prefs.setupDone = true
        // 750 s is 12 min 30 s, so the countdown reads "em 12 min". Both signals run every day, so
        // the weekday of the run does not matter.
        prefs.scheduleJson = """{"time_zone": "$zone", $extra "signals": [
            {"time": "${t.format(now.plusSeconds(750))}", "days": [1,2,3,4,5,6,7], "label": "Entrada"},
            {"time": "${t.format(now.plusSeconds(7200))}", "days": [1,2,3,4,5,6,7], "label": "Recreio"}]}"""
        val a = Robolectric.buildActivity(PanelActivity::class.java).setup().get()
        looper.idle()
        // Clears what the panel started on creation, so menu sees only what its item starts.
        shadowOf(app).clearStartedServices()
        return a
    }

    private fun texts(a: PanelActivity) = visibleTexts(a.window.decorView)

    private fun find(v: View, text: String): TextView? =
        v.tree().filterIsInstance<TextView>().firstOrNull { it.text.toString().startsWith(text) }

    /** Picks the menu item starting with [title], confirms if asked, and returns what it started. */
    private fun menu(a: PanelActivity, title: String, confirm: Boolean = false): Intent? {
        find(a.window.decorView, "⚙")!!.performClick()
        val d = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        d.clickOnItem(d.items.indexOfFirst { it.startsWith(title) })
        if (confirm) ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        looper.idle()
        // A started service is checked before a started activity; null means neither.
        return shadowOf(app).nextStartedService ?: shadowOf(a).nextStartedActivity
    }

    @Test fun freshInstallGoesToSetup() {
        val a = Robolectric.buildActivity(PanelActivity::class.java).setup().get()
        // The Robolectric application is the app's own Application class.
        assertTrue(app is SelsalorApp)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test fun panelShowsNextLastAfterAndStatus() {
        val db = Db.get(app)
        // 10 s late shows as on time; the later event, 12.5 s late, shows "atrasou 12 s", and a
        // newer missed event replaces it, so the newest event decides.
        db.addEvent("played", now.minusSeconds(3600), deltaMs = 10_000)
        val a = open()
        var t = texts(a)
        // Unpaired, the status shows the BAD headline and "Não pareada".
        for (s in listOf("Problema", "Os sinais podem não tocar", "Não pareada", "Próximo sinal", "em 12 min",
                hhmm.format(now.plusSeconds(750)), "Entrada", "✔ no horário", "Depois", hhmm.format(now.plusSeconds(7200)), "Recreio"))
            assertTrue(s, s in t)
        db.addEvent("played", now.minusSeconds(3000), deltaMs = 12_500)
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue("✔ atrasou 12 s" in texts(a))
        db.addEvent("missed", now.minusSeconds(2400))
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue("✘ não tocou" in texts(a))

        // While NowPlaying.current is set, the now-playing view replaces the next signal and the
        // screen does not dim even 62 s on; clearing it restores the normal view.
        NowPlaying.current = Playing("Recreio", now.minusSeconds(15), 60_000)
        looper.idleFor(Duration.ofSeconds(62))
        t = texts(a)
        assertTrue("Tocando agora" in t && "Recreio" in t && "Próximo sinal" !in t)
        assertNotEquals(0.01f, a.window.attributes.screenBrightness) // no dimming while a signal plays
        NowPlaying.current = null
        looper.idleFor(Duration.ofSeconds(1))
        assertFalse("Tocando agora" in texts(a))
    }

    @Test fun dimsAfterAMinuteAndLogsWakingOncePerFiveMinutes() {
        val a = open()
        fun woken() = Db.get(app).recent(50).count { it.type == "screen_woken" }
        fun touch() = a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // Still bright at 59 s, dimmed to 0.01 at 61 s.
        looper.idleFor(Duration.ofSeconds(59))
        assertNotEquals(0.01f, a.window.attributes.screenBrightness)
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(0.01f, a.window.attributes.screenBrightness)
        touch()
        // A touch restores -1, the window's default brightness, and records one screen_woken
        // event.
        assertEquals(-1f, a.window.attributes.screenBrightness)
        assertEquals(1, woken())
        looper.idleFor(Duration.ofSeconds(62))
        // Only 62 s after the logged waking, so no second event.
        touch()
        assertEquals(1, woken())
        // 62 s plus 4 min plus 1 s is 5 min 3 s since the first waking, past five minutes, so this
        // touch logs a second event.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4))
        looper.idleFor(Duration.ofSeconds(1))
        touch()
        assertEquals(2, woken())
    }

    @Test fun offShowsDesligadaAndMenuReligar() {
        // Off, with today also in skip_dates: the off state wins and "Silenciado hoje" is not
        // shown.
        val a = open(""""off": true, "power_changed_at": "${now.minusSeconds(3600)}", "skip_dates": ["${LocalDate.now(zone)}"],""")
        val t = texts(a)
        assertTrue("DESLIGADA" in t)
        assertFalse("Silenciado hoje" in t)
        val next = find(a.window.decorView, hhmm.format(now.plusSeconds(750)))!!.text as Spanned
        // The strike-through covers the first five characters, the HH:mm time of the next signal.
        assertEquals(1, next.getSpans(0, 5, StrikethroughSpan::class.java).size)
        assertEquals(BoxService.POWER_ON, menu(a, "Religar")!!.action)
        // While off, the menu offers Religar and leaves out Reativar hoje even though today is
        // skipped.
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).items.contains("Reativar hoje"))
        assertEquals(BoxService.SYNC, menu(a, "Procurar atualização")!!.action)
    }

    @Test fun menuItemsStartTheirActions() {
        // A known newer version makes the menu offer "Atualizar para 0.2.42".
        prefs.apkAvailable = "0.2.42"
        val a = open(""""skip_dates": ["${LocalDate.now(zone)}"],""")
        assertTrue("Silenciado hoje" in texts(a))
        for ((item, action) in listOf("Desligar" to BoxService.POWER_OFF, "Reativar hoje" to BoxService.UNSILENCE_TODAY,
                "Tocar teste" to BoxService.TEST, "Atualizar para 0.2.42" to BoxService.UPDATE))
            // These four items start their action only after a second confirmation dialog; the
            // items below start theirs without one.
            assertEquals(item, action, menu(a, item, confirm = true)!!.action)
        assertEquals(BoxService.SYNC, menu(a, "Sincronizar")!!.action)
        assertEquals(Settings.ACTION_SETTINGS, menu(a, "Configurações do Android")!!.action)
        val diag = menu(a, "Diagnóstico")!!
        assertEquals(MainActivity::class.java.name, diag.component!!.className)
        assertTrue(diag.getBooleanExtra("diagnostics", false))
        // Preparação clears setupDone, opens setup and finishes the panel.
        assertEquals(MainActivity::class.java.name, menu(a, "Preparação")!!.component!!.className)
        assertFalse(prefs.setupDone)
        assertTrue(a.isFinishing)
    }
}
