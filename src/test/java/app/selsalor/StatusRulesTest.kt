/*
 * Checks StatusRules. of turns setup checks plus pairing, schedule, last sync and battery facts
 * into a BoxStatus with a level, a headline and ordered issues. countdown writes a duration in the
 * panel's short units. No Android is involved, so these run as plain JUnit with a fixed now.
 */
package app.selsalor

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.*
import org.junit.Test

class StatusRulesTest {
    private val now = Instant.parse("2025-03-10T12:00:00Z")

    /**
     * Title, hint and problem texts are derived from the key, so each issue can be matched back to
     * its check.
     */
    private fun check(key: String, ok: Boolean, required: Boolean) =
        Check(key, "t$key", ok, "hint $key", Fix.NONE, required, "problem $key")

    private fun issues(paired: Boolean, schedule: Boolean, sync: Instant?, battery: Int?) =
        StatusRules.of(emptyList(), paired, schedule, sync, now, battery).issues

    @Test fun levelsAndOrder() {
        val checks = listOf(check("a", false, false), check("b", false, true), check("c", true, true),
            check("d", false, false), check("e", false, true))
        // Order: failing required checks as BAD, then the schedule and battery issues, then
        // failing optional checks as WARN, then sync. Passing checks add nothing.
        val s = StatusRules.of(checks, true, false, null, now, 5)
        assertEquals(Level.BAD, s.level)
        assertEquals("Os sinais podem não tocar", s.headline)
        assertEquals(listOf("b", "e", "schedule", "battery", "a", "d", "sync"), s.issues.map { it.key })
        assertEquals(Issue("b", Level.BAD, "problem b", "hint b"), s.issues[0])
        assertEquals(Issue("a", Level.WARN, "problem a", "hint a"), s.issues[4])

        // Unpaired, the schedule and sync issues are left out and battery 20 is not low, so only
        // the optional checks remain and the level is WARN.
        val warn = StatusRules.of(checks.filter { !it.required }, false, false, null, now, 20)
        assertEquals(Level.WARN, warn.level)
        assertEquals("A Box toca, mas precisa de atenção", warn.headline)
        assertEquals(listOf("a", "d"), warn.issues.map { it.key })

        // A null battery raises nothing.
        val ok = StatusRules.of(listOf(check("c", true, true)), false, false, null, now, null)
        assertEquals(BoxStatus(Level.OK, "Tudo certo", emptyList()), ok)
    }

    @Test fun extraIssuesAtTheirEdges() {
        assertEquals(listOf(Issue("schedule", Level.BAD, "Sem grade", "Nenhum sinal toca até a grade chegar do servidor.")),
            issues(true, false, now, null))
        // Exactly SYNC_STALE old is still fresh; one second older gives a WARN with the time
        // written dd/MM HH:mm in the system zone.
        assertEquals(emptyList<Issue>(), issues(true, true, now.minus(StatusRules.SYNC_STALE), null))
        val late = now.minus(StatusRules.SYNC_STALE).minusSeconds(1)
        val since = DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault()).format(late)
        assertEquals(listOf(Issue("sync", Level.WARN, "Sem contato com o servidor", "Última sincronização em $since.")),
            issues(true, true, late, null))
        assertEquals(listOf(Issue("sync", Level.WARN, "Sem contato com o servidor", "Nunca sincronizou.")),
            issues(true, true, null, null))
        assertEquals(emptyList<Issue>(), issues(false, false, null, null))
        // Battery is checked even when unpaired: 19 is BAD, 20 is no issue.
        assertEquals(listOf(Issue("battery", Level.BAD, "Bateria em 19%", "Ligue o carregador: a Box vai se desligar.")),
            issues(false, false, null, 19))
        assertEquals(emptyList<Issue>(), issues(false, false, null, 20))
    }

    @Test fun countdownUnits() {
        // Negative reads 0 s. Under a minute is in seconds, under an hour in whole minutes, and
        // under a day in hours with two-digit minutes, as 7500 s gives 2 h 05. Longer is in days,
        // with the singular for one.
        val cases = mapOf(-2L to "em 0 s", 40L to "em 40 s", 59L to "em 59 s", 60L to "em 1 min", 720L to "em 12 min",
            3599L to "em 59 min", 3600L to "em 1 h 00", 7500L to "em 2 h 05", 86399L to "em 23 h 59",
            86400L to "em 1 dia", 3 * 86400L + 7000 to "em 3 dias")
        for ((s, text) in cases) assertEquals(text, StatusRules.countdown(Duration.ofSeconds(s)))
        // 59 999 ms gives 59 s, so parts of a unit are dropped.
        assertEquals("em 59 s", StatusRules.countdown(Duration.ofMillis(59_999)))
    }
}
