package app.selsalor

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Plays scheduled signals and queued messages, records what happened to each
 * of them, and keeps the alarm for the next signal armed.
 *
 *   message → queued → playing → played / failed
 *   signal  → due    → played / missed / skipped
 */
class Engine(private val ctx: Context, private val onEvent: () -> Unit) {

    private val db = Db.get(ctx)
    private val prefs = Prefs(ctx)
    private val player: SignalPlayer = SignalPlayer(ctx) { reason ->
        // The player reports when it had to limit the volume.
        db.addEvent("volume_limited", detail = reason)
        onEvent()
    }

    private val guard = SoundGuard(ctx)

    @Volatile var schedule: Schedule? = prefs.schedule()
        private set

    // Set once the active message has finished or failed; tick() then
    // releases the hold and catches up on the signals that came due.
    @Volatile private var messageOver = false

    private fun startNextMessage(now: Instant) {
        // While the player is busy the message stays queued, and a later tick() tries again.
        if (player.busy) return

        val msg = db.messagesWith("queued").firstOrNull() ?: return

        if (now.isAfter(msg.expiresAt)) {
            // Too late is a failure.
            finishMessage(msg, "message_failed", "chegou tarde demais para tocar")
            return
        }

        // An off box fails the message at once instead of keeping it queued.
        if (schedule?.off == true) {
            finishMessage(msg, "message_failed", "a Selsalor Box está desligada")
            return
        }

        val clips = when {
            msg.kind == "voice" && msg.file != null ->
                listOf(SignalPlayer.Clip.Sound(CHIME), SignalPlayer.Clip.File(msg.file))
            msg.kind == "signal" && msg.sound != null ->
                listOf(SignalPlayer.Clip.Sound(msg.sound))
            else -> {
                finishMessage(msg, "message_failed", "recado sem áudio")
                return
            }
        }

        checkSounds()
        db.setMessageStatus(msg.id, "playing")
        // The hold start is stored, so a restart during the message resumes the catch-up from this
        // instant.
        prefs.holdFrom = now
        activeMessage = msg
        messageOver = false

        // Without a schedule the message plays at 80 percent.
        val volume = schedule?.volume ?: 80
        val text = msg.label?.takeIf { it.isNotBlank() } ?: "Recado"

        player.playClips(
            clips = clips,
            volumePercent = volume,
            onStart = { index, at ->
                // The first clip starts the message; the following one is the voice.
                db.addEvent(if (index == 0) "message_started" else "message_voice", messageId = msg.id, startedAt = at)
                onEvent()
            },
            onDone = {
                // Heard. Now, and only now, the file may go.
                finishMessage(msg, "message_played", null)
                messageOver = true
            },
            onError = { reason -> finishMessage(msg, "message_failed", reason); messageOver = true },
            label = text,
        )
    }

    private fun finishMessage(msg: BoxMessage, type: String, reason: String?) {
        // The database call returns false when the message is already finished. A second finish
        // from the timeout in tick(), a restart or a late callback then records nothing and
        // deletes nothing.
        if (!db.finishMessage(msg.id, if (type == "message_played") "played" else "failed")) return
        db.addEvent(type, messageId = msg.id, detail = reason)
        // The file is deleted whether the message played or failed, so a failed voice message is
        // not retried.
        msg.file?.let { File(it).delete() }
        onEvent()
    }

    /** Records the restart and catches up on the signals due while the box was down. */
    fun start(reason: String) {
        val now = Instant.now()
        // Catch-up starts from the hold if a message was playing, otherwise from the last sign of
        // life. With neither set, nothing is replayed.
        val heldFrom = prefs.holdFrom ?: prefs.lastAlive

        db.addEvent("restart", detail = reason)
        drainDiagnostics()

        // A message still marked as playing was cut off by the restart.
        db.messagesWith("playing").forEach {
            finishMessage(it, "message_failed", "a Selsalor Box reiniciou durante o recado")
        }

        // The hold is cleared before catching up, so these signals are judged against the late
        // limit like any other.
        prefs.holdFrom = null

        if (heldFrom != null) {
            process(heldFrom, now, gapReason = "a Selsalor Box estava parada de ${fmt(heldFrom)} a ${fmt(now)} ($reason)")
        }

        prefs.lastAlive = now
        checkSounds()

        // Drop history older than 30 days.
        db.prune(now.minus(Duration.ofDays(30)))

        armAlarm(now)
        onEvent()
    }

    fun tick() {
        val now = Instant.now()
        val hold = prefs.holdFrom

        // A message occupies the box until it has actually finished.
        if (activeMessage != null && hold != null) {
            // MAX_HOLD is 3 minutes. With a hold from 10:00:00 and now at 10:03:01, the message is
            // given up.
            val gone = Duration.between(hold, now) > MAX_HOLD
            if (messageOver || gone) {
                // Finished or overdue: release the hold and play what came due meanwhile.
                if (!messageOver) activeMessage?.let {
                    finishMessage(it, "message_failed", "o recado passou do tempo máximo")
                }
                activeMessage = null
                prefs.holdFrom = null
                // The window starts at the hold, not at lastAlive. lastAlive keeps advancing
                // during the hold without processing, so starting there would skip the held
                // signals.
                process(hold, now, null, waitedForMessage = true)
                prefs.lastAlive = now
            } else {
                // lastAlive advances even while holding, so a restart now does not report the hold
                // as downtime.
                prefs.lastAlive = now
                return   // still playing
            }
        } else {
            // A first tick with no lastAlive gives an empty window, so nothing fires.
            val from = prefs.lastAlive ?: now
            process(from, now, null)
            prefs.lastAlive = now
            // Due signals are handled first, so a message only starts if the player is still free.
            startNextMessage(now)
        }
    }

    /** A just-received message goes into the queue. */
    fun enqueue(m: BoxMessage) {
        // Only a newly added message records an event.
        if (db.addMessage(m)) db.addEvent("message_received", messageId = m.id)
        onEvent()
    }

    private var activeMessage: BoxMessage? = null

    private fun process(from: Instant, to: Instant, gapReason: String?, waitedForMessage: Boolean = false) {
        val s = schedule ?: return

        // With the box off, signals due in this window are claimed and
        // recorded as skipped instead of played.
        if (s.off) {
            var changed = false
            for (occ in s.between(from, to)) {
                // Claiming marks the instant as handled, so each skipped signal is recorded once.
                if (db.claim(occ.at)) {
                    db.addEvent("skipped", scheduledFor = occ.at, detail = "Selsalor Box desligada")
                    changed = true
                }
            }
            // The UI is refreshed only when something new was recorded.
            if (changed) onEvent()
            return
        }

        for (occ in s.between(from, to)) fire(s, occ, to, gapReason, waitedForMessage)
    }

    private fun fire(s: Schedule, occ: Occurrence, now: Instant, gapReason: String?, waitedForMessage: Boolean) {
        // Each scheduled instant can be claimed once, so overlapping windows from start() and
        // tick() never play it twice.
        if (!db.claim(occ.at)) return

        val late = Duration.between(occ.at, now)
        // A signal that waited for a message is played however late. Otherwise, one past the limit
        // is recorded as missed. For example, 95 s late against a 60 s limit is missed.
        if (late > s.lateLimit && !waitedForMessage) {
            val reason = gapReason ?: "disparo atrasado em ${late.seconds} s"
            db.addEvent("missed", scheduledFor = occ.at, detail = reason)
            Log.w(TAG, "missed ${occ.at}: $reason")
            armAlarm(now)
            onEvent()
            return
        }

        checkSounds()

        val label = occ.signal.label.ifBlank { "Sinal das ${HHMM.format(occ.at)}" }

        player.play(
            spec = occ.signal.sound,
            label = label,
            repeat = occ.signal.repeat,
            volumePercent = s.volume,
            onStart = { startedAt ->
                db.addEvent("played",
                    scheduledFor = occ.at,
                    startedAt = startedAt,
                    deltaMs = Duration.between(occ.at, startedAt).toMillis(),
                    detail = if (waitedForMessage) "esperou o recado terminar" else null)
                prefs.lastPlayedScheduled = occ.at
                prefs.lastPlayedStarted = startedAt
                onEvent()
            },
            onError = { reason ->
                db.addEvent("missed", scheduledFor = occ.at, detail = reason)
                onEvent()
            },
        )
        armAlarm(now)
    }

    // ---- Commands ----------------------------------------------------------

    fun install(parsed: Schedule) {
        val now = Instant.now()
        // The next signal of the old schedule, reported if the new one drops it.
        val cancelled = schedule.takeIf { it?.off == false }?.nextAfter(now)
        schedule = prefs.effective(parsed)
        // A cancellation is recorded only if the new schedule is on and no longer contains that
        // instant.
        if (cancelled != null && !schedule!!.off && !schedule!!.contains(cancelled.at)) {
            db.addEvent("cancelled", scheduledFor = cancelled.at, detail = "grade alterada")
        }
        db.addEvent("schedule_installed", detail = "versão ${schedule!!.version}")
        armAlarm(now)
        onEvent()
    }

    fun setPower(off: Boolean) {
        val s = schedule ?: return
        if (s.off == off) return
        val now = Instant.now()
        // Stamp with the clock corrected by the known offset.
        val serverNow = now.plusMillis(prefs.clockOffsetMs).truncatedTo(ChronoUnit.MILLIS)
        prefs.setLocalPower(off, serverNow)
        schedule = s.withPower(off, serverNow, Prefs.LOCAL_BY)
        db.addEvent(if (off) "power_off" else "power_on",
            startedAt = serverNow,
            detail = "na Selsalor Box")
        prefs.lastAlive = now
        armAlarm(now)
        onEvent()
    }

    fun unsilenceToday() {
        val s = schedule ?: return
        val todayLocal = LocalDate.now(s.zone)
        // Nothing changes unless today is one of the skipped dates.
        if (todayLocal !in s.skipDates) return
        val now = Instant.now()
        prefs.setLocalUnsilence(todayLocal, s.version)
        schedule = s.withoutSkip(todayLocal)
        db.addEvent("unsilence_today",
            startedAt = now.plusMillis(prefs.clockOffsetMs).truncatedTo(ChronoUnit.MILLIS),
            detail = "na Selsalor Box")
        prefs.lastAlive = now
        armAlarm(now)
        onEvent()
    }

    // ---- Utilities ---------------------------------------------------------

    /** Re-arm the alarm without evaluating signals. */
    fun rearm() {
        armAlarm(Instant.now())
        if (drainDiagnostics()) onEvent()
    }

    /** Turn the pending diagnostics into events; true if there were any. */
    private fun drainDiagnostics(): Boolean {
        val pending = Diagnostics(ctx).takePending()
        pending.forEach { (type, detail) ->
            db.addEvent(type, detail = detail)
        }
        return pending.isNotEmpty()
    }

    /** Re-applies Do Not Disturb through the guard and records it when it had to. */
    fun checkSounds() {
        try {
            if (guard.enforce()) {
                // Until setup is done, the sound has to be confirmed again.
                if (!prefs.setupDone) prefs.soundConfirmedAt = null
                db.addEvent("quiet_mode_restored",
                    detail = "Não Perturbe ligado para silenciar os outros sons do aparelho")
                onEvent()
            }
        } catch (e: Exception) {
            Log.w(TAG, "could not enforce Do Not Disturb", e)
        }
    }

    /** Plays a test tone and records it. */
    fun testSound() {
        val s = schedule
        checkSounds()
        // Without a schedule or signals, the test uses a fixed built-in sound.
        val sound = s?.signals?.firstOrNull()?.sound ?: "allegro_18s"
        val volume = s?.volume ?: 80
        player.play(
            spec = sound,
            label = "Sinal de teste",
            repeat = 1,
            volumePercent = volume,
            onStart = { startedAt ->
                db.addEvent("manual_test", startedAt = startedAt)
                onEvent()
            },
            onError = { reason ->
                db.addEvent("audio_error", detail = reason)
                onEvent()
            },
        )
    }

    fun volumePercent(): Int = player.volumePercent()

    // ---- Alarms ------------------------------------------------------------

    private fun armAlarm(now: Instant) {
        // With the box off or no next signal, no new alarm is set.
        val s = schedule?.takeIf { !it.off } ?: return
        val next = s.nextAfter(now) ?: return

        val am = ctx.getSystemService(AlarmManager::class.java)
        // The same request code and intent always resolve to one PendingIntent, so each call
        // replaces the earlier alarm instead of adding one.
        val pi = PendingIntent.getBroadcast(
            ctx, 0, Intent(ctx, AlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val show = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, PanelActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val atMs = next.at.toEpochMilli()
        try {
            // An alarm clock fires at the exact time, even in Doze.
            am.setAlarmClock(AlarmManager.AlarmClockInfo(atMs, show), pi)
        } catch (e: SecurityException) {
            // Without exact-alarm access, fall back to an inexact alarm.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
            Log.w(TAG, "exact alarm not allowed", e)
        }
    }

    companion object {
        const val TAG = "SelsalorBox"
        // Sound played before a voice message.
        const val CHIME = "aviso_1"
        // Longest time a message may hold the box before it is given up.
        val MAX_HOLD: Duration = Duration.ofMinutes(3)
        private val FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM HH:mm:ss").withZone(ZoneId.systemDefault())
        private val HHMM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
        fun fmt(t: Instant): String = FMT.format(t)
    }
}
