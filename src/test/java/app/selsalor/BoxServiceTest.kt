package app.selsalor

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class BoxServiceTest {
    private val app = freshApp()
    private val prefs = Prefs(app)
    private val am = app.getSystemService(AlarmManager::class.java)

    @Before fun reset() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    private fun label(t: Instant) = "Sinal ${HMS.format(t)}"

    private fun schedule(version: Int, vararg at: Instant) =
        """{"version":$version,"time_zone":"UTC","late_limit_s":60,"signals":[""" + at.joinToString(",") {
            """{"id":"s${it.epochSecond}","time":"${HMS.format(it)}","days":[1,2,3,4,5,6,7],"label":"${label(it)}"}"""
        } + "]}"

    private fun events(type: String) = Db.get(app).recent(200).filter { it.type == type }

    private fun played(at: Instant) = until { idle(); events("played").firstOrNull { it.scheduledAt == at } }

    private fun intent(action: String) = Intent(app, BoxService::class.java).setAction(action)

    private fun service(action: String) =
        Robolectric.buildService(BoxService::class.java, intent(action)).create().startCommand(0, 1)

    @Test fun restartGoesForegroundReportsTheDowntimeAndArmsTheNextSignal() {
        val t = now()
        val down = t.minusSeconds(600)
        val next = t.plusSeconds(3600)
        prefs.scheduleJson = schedule(1, t.minusSeconds(300), next)
        prefs.lastAlive = down

        val n = shadowOf(service("app aberto").get()).lastForegroundNotification
        assertEquals("box", n.channelId)
        assertEquals("Próximo sinal: ${HMS.format(next).take(5)} · ${label(next)}",
            n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("app aberto"), events("restart").map { it.reason })
        val missed = events("missed").single()
        assertEquals(t.minusSeconds(300), missed.scheduledAt)
        assertTrue(missed.reason!!.startsWith("a Selsalor Box estava parada de ${Engine.fmt(down)} a "))
        assertTrue(missed.reason!!.endsWith(" (app aberto)"))
        assertTrue(events("played").isEmpty())
        assertEquals(next.toEpochMilli(), am.nextAlarmClock.triggerTime)
    }

    @Test fun serviceTickAndAlarmPlaySignalsAsTheyComeDue() {
        val t = now()
        val first = t.plusSeconds(4)
        val second = t.plusSeconds(8)
        prefs.scheduleJson = schedule(1, first, second)
        val ctl = service("app aberto")
        assertEquals(first.toEpochMilli(), am.nextAlarmClock.triggerTime)

        // The service's own tick.
        until { Instant.now().isAfter(first).takeIf { it } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val e = played(first)
        assertEquals(Duration.between(first, e.startedAt).toMillis(), e.delayMs)
        assertTrue(e.delayMs!! in 0..60_000)
        assertEquals(label(first), NowPlaying.current?.label)
        assertEquals(second.toEpochMilli(), am.nextAlarmClock.triggerTime)

        // The alarm Engine armed, through AlarmReceiver, with no tick in between.
        until { Instant.now().isAfter(second).takeIf { it } }
        val armed = shadowOf(shadowOf(am).peekNextScheduledAlarm()!!.operation).savedIntent
        AlarmReceiver().onReceive(app, armed)
        val start = shadowOf(app).nextStartedService
        assertEquals(BoxService.ALARM, start.action)
        ctl.withIntent(start).startCommand(0, 2)
        played(second)
        assertEquals(label(second), NowPlaying.current?.label)
        assertTrue(events("missed").isEmpty())
    }

    @Test fun checkReappliesQuietMode() {
        val nm = app.getSystemService(NotificationManager::class.java)
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        val ctl = service(BoxService.CHECK)
        // Restored once at the start; the CHECK right after finds it in force.
        assertEquals(1, events("quiet_mode_restored").size)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)

        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        ctl.withIntent(intent(BoxService.CHECK)).startCommand(0, 2)
        val restored = events("quiet_mode_restored")
        assertEquals(2, restored.size)
        assertEquals("Não Perturbe ligado para silenciar os outros sons do aparelho", restored[0].reason)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
        assertEquals(NotificationManager.Policy.PRIORITY_CATEGORY_MEDIA, nm.notificationPolicy.priorityCategories)
    }

    @Test fun offBoxSkipsDueSignals() {
        val t = now()
        prefs.scheduleJson = schedule(1, t.minusSeconds(30))
        val ctl = service(BoxService.POWER_OFF)
        assertEquals("na Selsalor Box", events("power_off").single().reason)
        // The signal comes due while off (within the late limit, so an on box would play it).
        prefs.lastAlive = t.minusSeconds(60)
        ctl.withIntent(intent(BoxService.ALARM)).startCommand(0, 2)
        val skipped = events("skipped").single()
        assertEquals(t.minusSeconds(30), skipped.scheduledAt)
        assertEquals("Selsalor Box desligada", skipped.reason)
        assertTrue(events("played").isEmpty() && events("missed").isEmpty())
    }

    @Test fun lateSignalsAreMissedEachInstantOnceAndADroppedNextIsCancelled() {
        val t = now()
        val late = t.minusSeconds(90)
        val onTime = t.minusSeconds(30)
        val next = t.plusSeconds(3600)
        val later = t.plusSeconds(7200)
        prefs.scheduleJson = schedule(1, late, onTime, next)
        prefs.lastAlive = t.minusSeconds(120)
        val engine = Engine(app) {}
        engine.tick()
        assertTrue(played(onTime).delayMs!! >= 30_000)
        val missed = events("missed").single()
        assertEquals(late, missed.scheduledAt)
        assertTrue(missed.reason, missed.reason!!.matches(Regex("disparo atrasado em 9[0-9] s")))

        // An overlapping window does not fire a claimed instant again.
        prefs.lastAlive = t.minusSeconds(120)
        engine.tick()
        assertEquals(1, events("missed").size)

        // Keeping the next signal cancels nothing; dropping it does.
        engine.install(Schedule.parse(schedule(2, next, later)))
        assertTrue(events("cancelled").isEmpty())
        engine.install(Schedule.parse(schedule(3, later)))
        val cancelled = events("cancelled").single()
        assertEquals(next, cancelled.scheduledAt)
        assertEquals("grade alterada", cancelled.reason)
        assertEquals(listOf("versão 3", "versão 2"), events("schedule_installed").map { it.reason })
    }

    @Test fun bootStartsTheServiceReopensThePanelAndIsReported() {
        AlarmReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val start = shadowOf(app).nextStartedService
        assertEquals(Intent.ACTION_BOOT_COMPLETED, start.action)
        assertEquals(BoxService::class.java.name, start.component!!.className)
        assertEquals(PanelActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        Robolectric.buildService(BoxService::class.java, start).create().startCommand(0, 1)
        assertEquals(listOf(Intent.ACTION_BOOT_COMPLETED), events("restart").map { it.reason })
        val reason = events("system_broadcast").single().reason!!
        assertTrue(reason, reason.startsWith("${Intent.ACTION_BOOT_COMPLETED} recebido em "))
        assertTrue(reason, reason.endsWith("; serviço: iniciado"))
    }

    private companion object {
        val HMS: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneOffset.UTC)
    }
}
