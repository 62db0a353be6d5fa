package app.selsalor

import android.content.Context
import java.time.Instant
import java.time.LocalDate

class Prefs(ctx: Context) {

    private val sp = ctx.boxStorage().getSharedPreferences("box", Context.MODE_PRIVATE)

    var serverUrl: String?
        get() = sp.getString("server_url", null)
        set(v) = sp.edit().putString("server_url", v).apply()

    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    var boxName: String?
        get() = sp.getString("box_name", null)
        set(v) = sp.edit().putString("box_name", v).apply()

    /**
     * Both the URL and the token must be non-blank; either one alone is not enough.
     */
    val configured: Boolean
        get() = !serverUrl.isNullOrBlank() && !token.isNullOrBlank()

    // The raw schedule JSON. Committed synchronously.
    var scheduleJson: String?
        get() = sp.getString("schedule_json", null)
        set(v) {
            sp.edit().putString("schedule_json", v).commit()
        }

    var lastAlive: Instant?
        get() = instant("last_alive")
        set(v) = putInstant("last_alive", v)

    // When the local hold started (null otherwise).
    var holdFrom: Instant?
        get() = instant("hold_from")
        set(v) = putInstant("hold_from", v)

    var lastPlayedScheduled: Instant?
        get() = instant("last_played_scheduled")
        set(v) = putInstant("last_played_scheduled", v)

    var lastPlayedStarted: Instant?
        get() = instant("last_played_started")
        set(v) = putInstant("last_played_started", v)

    var lastSyncOk: Instant?
        get() = instant("last_sync_ok")
        set(v) = putInstant("last_sync_ok", v)

    var lastSyncError: String?
        get() = sp.getString("last_sync_error", null)
        set(v) = sp.edit().putString("last_sync_error", v).apply()

    // Clock offset in millis, defaulting to 0.
    var clockOffsetMs: Long
        get() = sp.getLong("clock_offset_ms", 0L)
        set(v) = sp.edit().putLong("clock_offset_ms", v).apply()

    var setupDone: Boolean
        get() = sp.getBoolean("setup_done", false)
        set(v) = sp.edit().putBoolean("setup_done", v).apply()

    // When the sound was confirmed (null = never).
    var soundConfirmedAt: Instant?
        get() = instant("sound_confirmed_at")
        set(v) = putInstant("sound_confirmed_at", v)

    // APK updates: the version name on offer, and the last attempt.
    var apkAvailable: String?
        get() = sp.getString("apk_available", null)
        set(v) = sp.edit().putString("apk_available", v).apply()

    var updateTriedVersion: String?
        get() = sp.getString("update_tried_version", null)
        set(v) = sp.edit().putString("update_tried_version", v).apply()

    var updateTriedAt: Instant?
        get() = instant("update_tried_at")
        set(v) = putInstant("update_tried_at", v)

    /** The on-device power switch and when it was last pressed. Committed synchronously. */
    val localPowerOff: Boolean
        get() = sp.getBoolean("local_power_off", false)
    val localPowerAt: Instant?
        get() = instant("local_power_at")

    fun setLocalPower(off: Boolean, at: Instant) {
        // Both keys go in one commit, so the switch state and its press time are never stored out
        // of step.
        sp.edit().putBoolean("local_power_off", off).putLong("local_power_at", at.toEpochMilli()).commit()
    }

    fun setLocalUnsilence(date: LocalDate, version: Int) {
        sp.edit().putString("local_unsilence_date", date.toString())
            .putInt("local_unsilence_version", version).commit()
    }

    private fun getLocalUnsilence(): Pair<LocalDate, Int>? {
        val d = sp.getString("local_unsilence_date", null)
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return null
        // A stored date with no version reads as -1, so the unsilence then applies only to
        // schedule versions of -1 or lower.
        return d to sp.getInt("local_unsilence_version", -1)
    }

    /** The schedule the device should act on: the cached one with on-device overrides on
     *  top. Null when nothing is cached or it can't be read. */
    fun schedule(): Schedule? =
        scheduleJson?.let { runCatching { effective(Schedule.parse(it)) }.getOrNull() }

    fun effective(s: Schedule): Schedule {
        val u = getLocalUnsilence()
        // The local unsilence applies only while the schedule's version is not newer than it.
        val unsilenced = if (u != null && s.version <= u.second) s.withoutSkip(u.first) else s
        val p = localPowerAt ?: return unsilenced
        // The local power press wins only when it is newer than the schedule's own power change.
        val existing = unsilenced.powerChangedAt
        // On equal timestamps the schedule's own change wins; the press must be strictly later.
        if (existing != null && !p.isAfter(existing)) return unsilenced
        return unsilenced.withPower(localPowerOff, p, LOCAL_BY)
    }

    private fun instant(key: String): Instant? {
        val ms = sp.getLong(key, -1)
        // Any negative stored value reads as null, so instants before the epoch cannot round-trip.
        return if (ms < 0) null else Instant.ofEpochMilli(ms)
    }

    private fun putInstant(key: String, v: Instant?) {
        // Null removes the key instead of writing a sentinel, so the getter falls back to its -1
        // default.
        sp.edit().apply { if (v == null) remove(key) else putLong(key, v.toEpochMilli()) }.apply()
    }

    companion object { const val LOCAL_BY = "na Selsalor Box" }
}
