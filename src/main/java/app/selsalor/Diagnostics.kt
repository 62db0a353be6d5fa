package app.selsalor

import android.content.Context
import java.time.Instant

// Diagnóstico de campo: crashes e broadcasts do sistema recebidos ficam gravados
// em SharedPreferences na hora (commit síncrono), para sobreviver a uma morte do
// processo, até serem consumidos por takePending.
class Diagnostics(ctx: Context) {
    private val sp = ctx.boxStorage()
        .getSharedPreferences("diagnostics", Context.MODE_PRIVATE)

    // Under the LOCK, so that takePending never removes a crash that it has not read.
    fun recordCrash(text: String) = synchronized(LOCK) {
        // Capped at 3000 characters. A later crash overwrites the earlier one rather than
        // appending.
        sp.edit().putString(KEY_CRASH, text.take(3000)).commit()
    }

    // Acumula uma linha por broadcast num campo só.
    fun recordBroadcast(action: String, startResult: String): Boolean =
        synchronized(LOCK) {
            val stamp = Engine.fmt(Instant.now())
            val line = "$action recebido em $stamp; serviço: $startResult"
            val prev = sp.getString(KEY_BROADCAST, null)
            // With no previous entry the line is stored alone, so the split in takePending yields
            // no empty first entry.
            sp.edit().putString(KEY_BROADCAST, if (prev == null) line else "$prev\n$line")
                .commit()
        }

    // Lê e apaga num único bloco sob o LOCK: um crash ou broadcast gravado em
    // paralelo não pode cair entre o read e o remove e ficar sem relato.
    fun takePending(): List<Pair<String, String>> = synchronized(LOCK) {
        buildList {
            sp.getString(KEY_CRASH, null)?.let { add("crash" to it) }
            sp.getString(KEY_BROADCAST, null)?.let { lines ->
                lines.lines().forEach { add("system_broadcast" to it) }
            }
            sp.edit().remove(KEY_CRASH).remove(KEY_BROADCAST).commit()
        }
    }

    private companion object {
        const val KEY_CRASH = "crash"
        const val KEY_BROADCAST = "broadcast"
        /**
         * Lives in the companion, so every Diagnostics instance shares one lock, and appends from
         * separate instances still run one at a time.
         */
        val LOCK = Any()
    }
}
