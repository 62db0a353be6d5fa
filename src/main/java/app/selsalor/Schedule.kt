package app.selsalor

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsed, time-zone-resolved view of the on-device schedule JSON.
 */
class Schedule(
    val version: Int,
    val zone: ZoneId,
    val volume: Int,
    val lateLimit: Duration,
    val signals: List<Signal>,
    val shifts: List<Shift>,
    val skipDates: Set<LocalDate>,
    /** date → (signal_id → change): null time = skip that day, else move it */
    val exceptions: Map<LocalDate, Map<String, DayChange>> = emptyMap(),
    val off: Boolean = false,
    val powerChangedAt: Instant? = null,
    val powerBy: String? = null,
) {

    /** A copy with the power state replaced; all other fields preserved. */
    fun withPower(off: Boolean, at: Instant, by: String) =
        Schedule(version, zone, volume, lateLimit, signals, shifts, skipDates,
            exceptions, off, at, by)

    /** A copy with a skipped date removed. */
    fun withoutSkip(date: LocalDate) = Schedule(
        version, zone, volume, lateLimit, signals, shifts, skipDates - date,
        exceptions, off, powerChangedAt, powerBy)

    /** True when the date holds occurrences that are being silenced. */
    fun silencedOn(date: LocalDate): Boolean =
        date in skipDates && withoutSkip(date).occurrencesOn(date).isNotEmpty()

    /** All occurrences on a local date, sorted by instant. */
    fun occurrencesOn(date: LocalDate): List<Occurrence> {
        // A skipped date wins over any exceptions for that date.
        if (date in skipDates) return emptyList()
        val overrides = exceptions[date].orEmpty()
        return signals
            .filter { date.dayOfWeek in it.days }
            .mapNotNull { s ->
                val ch = overrides[s.id]
                // An exception with a null time drops this signal on this date. A non-null time
                // moves it instead.
                if (ch != null && ch.time == null) return@mapNotNull null // skipped
                val time = ch?.time ?: s.time
                // A local time falling in a daylight-saving gap is moved forward by the gap. In an
                // overlap, the earlier offset is used.
                Occurrence(date.atTime(time).atZone(zone).toInstant(), s)
            }
            .sortedBy { it.at }
    }

    /** Occurrences with `at` in the half-open interval `(from, to]`. */
    fun between(from: Instant, to: Instant): List<Occurrence> {
        // An empty or reversed interval gives no occurrences.
        if (!to.isAfter(from)) return emptyList()
        var date = from.atZone(zone).toLocalDate()
        // Limits the scan to MAX_SPAN_DAYS before the end date, so a long interval only yields its
        // most recent part. For example, with from 100 days before to, only 32 dates are scanned
        // (31 days back plus the end date), and older occurrences are dropped.
        val floor = to.atZone(zone).toLocalDate().minusDays(MAX_SPAN_DAYS)
        if (date.isBefore(floor)) date = floor
        val end = to.atZone(zone).toLocalDate()
        val out = mutableListOf<Occurrence>()
        while (!date.isAfter(end)) {
            // Whole local days are scanned, so this filter trims each day to the exclusive start
            // and the inclusive end.
            occurrencesOn(date).filterTo(out) { it.at.isAfter(from) && !it.at.isAfter(to) }
            date = date.plusDays(1)
        }
        return out
    }

    /** First occurrence strictly after [t], searching up to 15 days ahead. */
    fun nextAfter(t: Instant): Occurrence? {
        val today = t.atZone(zone).toLocalDate()
        // Fifteen dates cover today plus two full weeks, so any weekly signal is reached unless
        // skip dates or exceptions remove it.
        for (d in 0L..14L) {
            occurrencesOn(today.plusDays(d)).firstOrNull { it.at.isAfter(t) }?.let { return it }
        }
        return null
    }

    /** Whether a signal occurs exactly at [at]. */
    fun contains(at: Instant): Boolean =
        occurrencesOn(at.atZone(zone).toLocalDate()).any { it.at == at }

    /**
     * End instant of the shift covering [now], or null when [now] is outside
     * every shift or its date is skipped.
     */
    fun shiftEnd(now: Instant): Instant? {
        val today = now.atZone(zone).toLocalDate()
        if (today in skipDates) return null
        // The window start is inclusive and its end exclusive. When windows overlap, the first in
        // declared order wins.
        return shiftsOn(today).firstOrNull { !now.isBefore(it.first) && now.isBefore(it.second) }?.second
    }

    /**
     * Work-shift windows that apply on [date], as (start, end) instant pairs.
     * Declared shifts are used as-is. Without any, a single window runs from
     * the first occurrence on that date to [DERIVED_SHIFT_TAIL] after the last.
     */
    private fun shiftsOn(date: LocalDate): List<Pair<Instant, Instant>> {
        // Once any shift is declared, derived windows are never used. Dates with no matching
        // declared shift get no window at all.
        if (shifts.isNotEmpty()) {
            return shifts.filter { date.dayOfWeek in it.days }
                .map { s ->
                    date.atTime(s.start).atZone(zone).toInstant() to
                        date.atTime(s.end).atZone(zone).toInstant()
                }
        }
        val occ = occurrencesOn(date)
        if (occ.isEmpty()) return emptyList()
        // For example, occurrences from 07:00 to 17:00 give a window from 07:00 to 17:05.
        return listOf(occ.first().at to occ.last().at.plus(DERIVED_SHIFT_TAIL))
    }

    companion object {
        const val MAX_SPAN_DAYS = 31L

        /** Grace window added after the last event when deriving a shift. */
        val DERIVED_SHIFT_TAIL: Duration = Duration.ofMinutes(5)

        private val WEEKDAYS = setOf(
            DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY, DayOfWeek.FRIDAY,
        )

        /** @throws IllegalArgumentException when the schedule has no signals. */
        fun parse(text: String): Schedule {
            val o = JSONObject(text)
            // A missing or empty id falls back to the array index, such as "#0", and exceptions
            // must use that form to target it.
            val signals = o.getJSONArray("signals").objects().mapIndexed { i, s ->
                Signal(
                    id = s.optString("id", "").ifEmpty { "#$i" },
                    time = LocalTime.parse(s.getString("time")),
                    days = s.optJSONArray("days").toDays(),
                    sound = s.optString("sound", "allegro_18s"),
                    repeat = s.optInt("repeat", 1).coerceIn(1, 10),
                    label = s.optString("label", ""),
                )
            }
            require(signals.isNotEmpty()) { "schedule has no signals" }
            val shifts = o.optJSONArray("shifts").orEmpty().objects().map {
                Shift(
                    start = LocalTime.parse(it.getString("start")),
                    end = LocalTime.parse(it.getString("end")),
                    days = it.optJSONArray("days").toDays(),
                )
            }
            val skips = o.optJSONArray("skip_dates")
                .orEmpty()
                .let { a -> (0 until a.length()).map { LocalDate.parse(a.getString(it)) } }
            val exceptions = mutableMapOf<LocalDate, MutableMap<String, DayChange>>()
            for (x in o.optJSONArray("exceptions").orEmpty().objects()) {
                // With skip set, any time field is ignored. Otherwise a missing time throws.
                val time = if (x.optBoolean("skip", false)) null
                    else LocalTime.parse(x.getString("time"))
                // For a repeated date and signal_id pair, the later entry replaces the earlier
                // one.
                exceptions.getOrPut(LocalDate.parse(x.getString("date"))) { mutableMapOf() }[
                    x.getString("signal_id")] = DayChange(time)
            }
            return Schedule(
                version = o.optInt("version", 0),
                zone = ZoneId.of(o.optString("time_zone", "America/Sao_Paulo")),
                volume = o.optInt("volume", 80).coerceIn(0, 100),
                lateLimit = Duration.ofSeconds(o.optLong("late_limit_s", 60)),
                signals = signals,
                shifts = shifts,
                skipDates = skips.toSet(),
                exceptions = exceptions,
                off = o.optBoolean("off", false),
                // A missing, empty or "null" stamp gives a null Instant.
                powerChangedAt = o.optString("power_changed_at", "")
                    .takeIf { it.isNotEmpty() && it != "null" }?.let { Instant.parse(it) },
                powerBy = if (o.isNull("power_by")) null else o.optString("power_by"),
            )
        }

        /**
         * A missing days array means Monday to Friday, while an empty array means no day. Values
         * run 1 for Monday to 7 for Sunday, and anything else throws.
         */
        private fun JSONArray?.toDays(): Set<DayOfWeek> =
            if (this == null) WEEKDAYS
            else (0 until length()).map { DayOfWeek.of(getInt(it)) }.toSet()

        private fun JSONArray?.orEmpty(): JSONArray = this ?: JSONArray()

        private fun JSONArray.objects(): List<JSONObject> =
            (0 until length()).map { getJSONObject(it) }
    }
}
