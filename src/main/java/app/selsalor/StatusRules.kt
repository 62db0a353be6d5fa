package app.selsalor

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** O que o bloco de status do painel mostra, a partir dos checks e do estado da Box. */
object StatusRules {
    /** Sem sincronizar por mais que isso, a grade pode estar velha. */
    val SYNC_STALE: Duration = Duration.ofHours(1)
    const val LOW_BATTERY = 20

    private val SINCE = DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault())

    fun of(checks: List<Check>, paired: Boolean, hasSchedule: Boolean, lastSyncOk: Instant?,
           now: Instant, batteryLevel: Int?): BoxStatus {
        val found = buildList {
            checks.filter { !it.ok }.forEach {
                add(Issue(it.key, if (it.required) Level.BAD else Level.WARN, it.problem, it.hint))
            }
            if (paired && !hasSchedule) {
                add(Issue("schedule", Level.BAD, "Sem grade", "Nenhum sinal toca até a grade chegar do servidor."))
            }
            if (paired && (lastSyncOk == null || Duration.between(lastSyncOk, now) > SYNC_STALE)) {
                add(Issue("sync", Level.WARN, "Sem contato com o servidor",
                    if (lastSyncOk == null) "Nunca sincronizou." else "Última sincronização em ${SINCE.format(lastSyncOk)}."))
            }
            if (batteryLevel != null && batteryLevel < LOW_BATTERY) {
                add(Issue("battery", Level.BAD, "Bateria em $batteryLevel%", "Ligue o carregador: a Box vai se desligar."))
            }
        }
        // sortedByDescending is stable: the order within a level stays.
        val issues = found.sortedByDescending { it.level }
        val level = issues.firstOrNull()?.level ?: Level.OK
        val headline = when (level) {
            Level.OK -> "Tudo certo"
            Level.WARN -> "A Box toca, mas precisa de atenção"
            Level.BAD -> "Os sinais podem não tocar"
        }
        return BoxStatus(level, headline, issues)
    }

    /** Quanto falta, como no painel: "em 40 s", "em 12 min", "em 2 h 05", "em 3 dias". */
    fun countdown(d: Duration): String {
        val s = d.seconds.coerceAtLeast(0)
        return when {
            s < 60 -> "em $s s"
            s < 3600 -> "em ${s / 60} min"
            s < 86400 -> "em ${s / 3600} h %02d".format(s % 3600 / 60)
            s < 2 * 86400 -> "em 1 dia"
            else -> "em ${s / 86400} dias"
        }
    }
}
