package app.selsalor

import java.time.Instant

/** The item currently playing. */
data class Playing(
    val label: String,
    val startedAt: Instant,
    val durationMs: Long,
)
