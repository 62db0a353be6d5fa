package app.selsalor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The part of the box that keeps running: holds the one Engine of the process, feeds it ticks,
 * alarms and commands on the main thread, and does the network work (sync, update) on its own
 * thread so that a signal never waits for it.
 */
class BoxService : Service() {

    private val main = Handler(Looper.getMainLooper())
    private val net: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var prefs: Prefs
    private lateinit var engine: Engine
    private lateinit var sync: Sync
    private var started = false

    private val ticker = object : Runnable {
        override fun run() {
            engine.tick()
            main.postDelayed(this, TICK_MS)
        }
    }
    private val soundChecker = object : Runnable {
        override fun run() {
            engine.checkSounds()
            main.postDelayed(this, SOUND_CHECK_MS)
        }
    }
    private val syncer = object : Runnable {
        override fun run() {
            net.execute { sync.run() }
            main.postDelayed(this, SYNC_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Selsalor Box", NotificationManager.IMPORTANCE_LOW)
        )
        engine = Engine(this) { refreshNotification() }
        sync = Sync(this, prefs, engine, main)
        startForeground(NOTIFICATION_ID, notification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart by Android brings no intent.
        val reason = intent?.action ?: "reiniciada pelo Android"
        if (!started) {
            started = true
            engine.start(reason)
            main.postDelayed(ticker, TICK_MS)
            main.postDelayed(soundChecker, SOUND_CHECK_MS)
            main.post(syncer)
        }
        when (reason) {
            CHECK -> { engine.rearm(); engine.checkSounds() }
            ALARM -> engine.tick()
            POWER_OFF -> engine.setPower(true)
            POWER_ON -> engine.setPower(false)
            UNSILENCE_TODAY -> engine.unsilenceToday()
            TEST -> engine.testSound()
            SYNC -> net.execute { sync.run() }
            UPDATE -> net.execute { Updater.update(this, prefs) }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        main.removeCallbacksAndMessages(null)
        net.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun refreshNotification() {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())
    }

    private fun notification(): Notification {
        val show = PendingIntent.getActivity(
            this, 0, Intent(this, PanelActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Selsalor Box")
            .setContentText(summary())
            .setContentIntent(show)
            .setOngoing(true)
            .build()
    }

    /** What the box does now, for the fixed notification. */
    private fun summary(): String {
        val s = engine.schedule
        return when {
            s == null -> "Sem grade"
            s.off -> "Desligada"
            else -> s.nextAfter(Instant.now())?.let {
                "Próximo sinal: ${HHMM.withZone(s.zone).format(it.at)} · ${it.signal.label.ifBlank { "Sinal" }}"
            } ?: "Nenhum sinal em 14 dias"
        }
    }

    companion object {
        const val CHANNEL = "box"
        const val CHECK = "app.selsalor.CHECK"
        const val ALARM = "app.selsalor.ALARM"
        const val SYNC = "app.selsalor.SYNC"
        const val POWER_OFF = "app.selsalor.POWER_OFF"
        const val POWER_ON = "app.selsalor.POWER_ON"
        const val UNSILENCE_TODAY = "app.selsalor.UNSILENCE_TODAY"
        const val TEST = "app.selsalor.TEST"
        const val UPDATE = "app.selsalor.UPDATE"
        private const val NOTIFICATION_ID = 1
        private const val TICK_MS = 5_000L
        // Setup promises quiet mode comes back "em até 30 s".
        private const val SOUND_CHECK_MS = 30_000L
        private const val SYNC_MS = 60_000L
        private val HHMM = DateTimeFormatter.ofPattern("HH:mm")

        /** Starts the service, or hands a running one [reason]: an action above or free text. */
        fun start(ctx: Context, reason: String) {
            ctx.startForegroundService(Intent(ctx, BoxService::class.java).setAction(reason))
        }
    }
}
